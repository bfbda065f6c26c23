/*
 * Wraps the AMap location client to drive the map's my-location layer and report city-level fixes.
 * The constructor registers the tracker as the map's LocationSource and styles the location
 * marker. startLocation then lazily builds a one-shot or periodic client with a background
 * notification, and results arrive in onLocationChanged. Each good fix updates the static
 * lastLatLng, city and adCode shared by all instances and notifies the callback. When following,
 * it also feeds the map's listener and recentres the camera. Failed fixes retry after a delay for
 * short intervals, and deactivate tears the client down so the next start builds a fresh one.
 */
package ca.ralravio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

public class LocationTracker implements AMapLocationListener, LocationSource {
    private static final Logger3 LOG = LoggerFactory.getLogger(LocationTracker.class);

    private final Context context;
    private final AMap map;
    private final boolean followLocation;
    private final long intervalMs;
    /**
     * Decremented before it is checked, so starting at 5 allows five restarts (4 down to 0), and
     * the sixth failure sees -1 and stops; nothing in this class resets it.
     */
    private int retryCount = 5;
    private boolean isActive = false;

    /**
     * Static, so the latest fix is shared by every tracker and readable without an instance; it is
     * null until the first successful fix.
     */
    public static LatLng lastLatLng;

    public interface LocationCallback {
        void onCityLocated(String city, String cityCode, LatLng latLng, AMapLocation location);
    }

    private final LocationCallback callback;

    private AMapLocationClient locationClient;
    private AMapLocationClientOption clientOption;
    private OnLocationChangedListener changeListener;

    public static int zoomLevel = 16;
    public static int fallbackZoom = 15;

    /**
     * Like adCode, overwritten on every successful fix; adCode keeps its previous value when the
     * fix's ad code does not parse as an integer.
     */
    public static String city = "";
    public static int adCode = 0;

    /**
     * Identifies the foreground notification passed to enableBackgroundLocation in startLocation.
     */
    private static final int NOTIFICATION_ID = 1123100;
    private static final String CHANNEL_NAME = "GPSBackGroundNotification";
    private boolean channelCreated = false;

    public LocationTracker(Context context, AMap map, boolean followLocation, long intervalMs, LocationCallback cb) {
        this.context = context;
        this.map = map;
        this.callback = cb;
        this.followLocation = followLocation;
        this.intervalMs = intervalMs;

        // Without a map the tracker can still locate and report to the callback, but
        // onLocationChanged returns before touching the map.
        if (map == null) {
            return;
        }

        // Makes the map call activate and deactivate on this tracker.
        map.setLocationSource(this);

        MyLocationStyle myLocStyle = new MyLocationStyle();
        myLocStyle.strokeWidth(0);
        // Zero alpha leaves the accuracy circle unfilled, and strokeWidth(0) above drops its
        // outline.
        myLocStyle.radiusFillColor(Color.parseColor("#00FFFFFF"));
        myLocStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point));
        myLocStyle.myLocationType(0);
        map.setMyLocationStyle(myLocStyle);
        map.setMyLocationEnabled(true);
    }

    private Notification buildNotification() {
        Notification.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            String channelId = context.getPackageName();

            // Guarded per instance so repeated builds reuse the channel keyed by the package name;
            // a channel id is required from API 26 on.
            if (!channelCreated) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        channelId,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                channelCreated = true;
            }

            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(R.drawable.ic_launcher_transparent)
                .setContentTitle("示例应用")
                .setContentText("GPS定位服务")
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    /**
     * The 0.5 anchor centres the gps_point bitmap on latLng; the caller owns the returned marker.
     */
    public static Marker createBluePoint(AMap map, LatLng latLng, Context context) {
        LOG.trace("creating blue point");
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.loadBitmap(context, R.drawable.gps_point)));
        markerOptions.anchor(0.5f, 0.5f);
        return map.addMarker(markerOptions);
    }

    public void startLocation() {
        LOG.trace("location started: " + intervalMs);

        // An existing client is simply restarted; options are built only once per client, after
        // construction or after deactivate or a retry has destroyed and nulled it.
        if (locationClient != null) {
            locationClient.startLocation();
            return;
        }

        clientOption = new AMapLocationClientOption();

        // A zero or negative interval means a single latest fix, e.g. 0 gives one-shot, while 2000
        // requests a fix every 2 seconds.
        if (intervalMs <= 0) {
            clientOption.setOnceLocationLatest(true);
            clientOption.setOnceLocation(true);
        } else {
            clientOption.setOnceLocationLatest(false);
            clientOption.setOnceLocation(false);
            clientOption.setInterval(intervalMs);
        }

        clientOption.setNeedAddress(true);
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        clientOption.setSensorEnable(true);
        clientOption.setLocationCacheEnable(false);

        locationClient = new AMapLocationClient(context);
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(clientOption);
        locationClient.enableBackgroundLocation(NOTIFICATION_ID, buildNotification());
        locationClient.startLocation();
    }

    /**
     * Keeps the client so startLocation can restart it without rebuilding.
     */
    public void stopLocation() {
        if (locationClient != null) {
            locationClient.disableBackgroundLocation(true);
            locationClient.stopLocation();
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        LOG.trace("location activate");
        changeListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        LOG.trace("location deactivate");
        changeListener = null;

        // Teardown is posted rather than run inline; new Handler() binds to the calling thread's
        // Looper, so that thread must have one. Nulling the client makes the next startLocation
        // build a new one.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (locationClient != null) {
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                }
                locationClient = null;
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
            if (aMapLocation != null) {
                LOG.error("onLocationChanged error: " + aMapLocation.getErrorCode());
            } else {
                LOG.error("onLocationChanged error");
            }

            // Only one-shot or sub-second trackers retry, e.g. intervalMs 0 or 500 schedules a
            // restart 5 seconds later, while 5000 does not.
            if (intervalMs < 1000) {
                // restart location after a delay, a limited number of times
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((--retryCount) < 0) {
                            return;
                        }
                        // The failed client is destroyed and nulled so startLocation builds a
                        // fresh one with full options instead of restarting it.
                        if (locationClient != null) {
                            locationClient.stopLocation();
                            locationClient.onDestroy();
                            locationClient = null;
                        }
                        startLocation();
                    }
                }, 5000);
            }

            return;
        }

        lastLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

        try {
            // A missing or non-numeric ad code is ignored, leaving the previous adCode in place.
            adCode = Integer.parseInt(aMapLocation.getAdCode());
        } catch (Exception e) {
        }

        city = aMapLocation.getCity();

        if (callback != null) {
            callback.onCityLocated(city, aMapLocation.getCityCode(), lastLatLng, aMapLocation);
        }

        // The callback above fires regardless; only following trackers with a map update the
        // location dot and camera.
        if (!followLocation || map == null) {
            return;
        }

        changeListener.onLocationChanged(aMapLocation);
        // Recentres at the shared static zoomLevel, 16 unless changed elsewhere.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, zoomLevel));
    }
}
