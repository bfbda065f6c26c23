/*
 * Starts driving navigation, either inside the app through the AMap navigation page or by handing
 * the destination to an external map app. startNavi stores the destination, resets the tracker and
 * posts a NaviStartTask to the main thread after a delay. That task's NaviCallback passes guidance
 * text to the tracker and closes the page on arrival, or when a location fix comes within
 * ARRIVE_DISTANCE metres of the destination. A second delayed post adds a call button to the route
 * page once it is in front. The static canReopen flag, set by onExternalClose and consumed by
 * scheduleReopen, lets a navigation closed from outside start again once.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.AmapRouteActivity;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;

import java.util.Date;

public class NaviController implements StationActionListener.MapNaviListener {

    static final Logger3 LOG = LoggerFactory.getLogger(NaviController.class);

    /**
     * Metres, compared with AMapUtils.calculateLineDistance results; it decides both whether
     * auto-exit is enabled in startNavi and when it fires in onLocationChange.
     */
    public static final double ARRIVE_DISTANCE = 20.0;

    final Activity activity;

    /**
     * Millisecond timestamp set in onStartNavi, which onLocationChange uses to hold off
     * auto-closing during the first 3 s.
     */
    long navStartTime = 0;

    /**
     * Once true, onLocationChange no longer closes the page; only startNavi sets it back to false.
     */
    boolean exitPending = false;

    public OnNaviClosedListener closeListener = null;

    /**
     * Static, so the flag outlives any one controller; it is true only after
     * onExternalClose(true), and is cleared by startNavi and by scheduleReopen.
     */
    private static boolean canReopen = false;

    NaviTracker tracker;

    /**
     * Copied from the last startNavi call so onMapAppChosen can give the same destination to an
     * external app.
     */
    private LatLng startPoint;
    private LatLng destPoint;
    private double destLat;
    private double destLon;
    private String destName;
    private Activity currentActivity;

    double X_PI = 52.35987755982988;

    public NaviController(Activity activity) {
        this.activity = activity;
        tracker = NaviTracker.create(activity);
    }

    /**
     * Stops the tracker before the route page is closed, then notifies closeListener if one is
     * set; reached on arrival and on auto-exit.
     */
    void closeNavi() {
        tracker.stop();
        AmapNaviPage.getInstance().exitRouteActivity();
        if (closeListener != null) {
            closeListener.onNaviClosed();
        }
        LOG.trace("navi activity closed");
    }

    /**
     * Static, so it can be called without a controller; unlike closeNavi it neither stops the
     * tracker nor notifies a listener.
     */
    public static void onExternalClose(boolean external) {
        AmapNaviPage.getInstance().exitRouteActivity();
        canReopen = external;
        LOG.trace("navi closed by external: " + external);
    }

    /**
     * setPackage limits the intent to that one package, so startActivity throws
     * ActivityNotFoundException when it is not installed.
     */
    public void openStreetView(double lat, double lon) {
        Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + lat + "," + lon);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        activity.startActivity(mapIntent);
    }

    /**
     * 转换为百度地图坐标
     **/
    public LatLng toBaiduCoord(double lat, double lon) {
        // Treats (lon, lat) as a plane point, converts it to radius z and angle theta, nudges both
        // by small sine and cosine terms, then converts back and adds fixed offsets of 0.0065 to
        // longitude and 0.006 to latitude.
        double x = lon;
        double y = lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        double lon2 = z * Math.cos(theta) + 0.0065;
        double lat2 = z * Math.sin(theta) + 0.006;
        LatLng latlng = new LatLng(lat2, lon2);
        return latlng;
    }

    public void navigateBaidu(LatLng start, double lat, double lon, String name) {
        PackageManager packageManager = activity.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed, which is how
        // both navigate methods detect a missing app and show a toast instead.
        Intent intentb = packageManager.getLaunchIntentForPackage("com.baidu.BaiduMap");
        if (intentb == null) {
            ToastUtil.showResToast(activity, R.string.bmap_not_installed, 0);
            return;
        }
        LatLng b0 = toBaiduCoord(lat, lon);
        Uri uri = Uri.parse("baidumap://map/navi?location=" + b0.latitude + "," + b0.longitude);
        Intent intent = new Intent();
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public void navigateAmap(double lat, double lon, String name) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent1 = packageManager.getLaunchIntentForPackage("com.autonavi.minimap");
        if (intent1 == null) {
            ToastUtil.showResToast(activity, R.string.amap_not_installed, 0);
            return;
        }

        // The URI carries dev=0, style=0, the source application and the unconverted lat and lon;
        // setPackage below means only that app can receive it.
        Uri uri = Uri.parse("androidamap://navi?" + "&dev=" + 0 + "&style=" + 0 + "&sourceApplication="
                + Navigator.getSourceApplication(activity) + "&lat=" + lat + "&lon=" + lon);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.autonavi.minimap");
        activity.startActivity(intent);
    }

    /**
     * which is the index of the chosen app: 0 goes to navigateAmap, 1 to navigateBaidu, and any
     * other value does nothing. Both use the destination from the last startNavi, so before any
     * startNavi the coordinates are 0 and the name is null.
     */
    @Override
    public void onMapAppChosen(StationActionListener station, int which) {
        if (which == 0) {
            navigateAmap(destLat, destLon, destName);
        } else if (which == 1) {
            navigateBaidu(startPoint, destLat, destLon, destName);
        }
    }

    @Override
    public void onNaviExitChanged(StationActionListener station, boolean exiting) {
    }

    /**
     * Posted by startNavi; it carries the points and the autoExit decision so the callback it
     * creates can still reach them after the delay.
     */
    class NaviStartTask implements Runnable {

        final NaviController controller;
        final Poi startPoi;
        final Poi destPoi;
        final LatLng dest;
        final boolean autoExit;
        final String name;

        NaviStartTask(NaviController controller, Poi poi1, Poi poi2, LatLng dest, boolean autoExit, String name) {
            this.controller = controller;
            startPoi = poi1;
            destPoi = poi2;
            this.dest = dest;
            this.autoExit = autoExit;
            this.name = name;
        }

        @Override
        public void run() {
            // Plans a driving route from startPoi to destPoi with no waypoint and opens it
            // directly in the navigation page, with the exit dialog and the SDK's inner voice
            // turned off; guidance text is passed to the tracker in onGetNavigationText instead.
            AmapNaviParams params = new AmapNaviParams(startPoi, null, destPoi, AmapNaviType.DRIVER,
                    AmapPageType.NAVI);
            params.setShowExitNaviDialog(false);
            params.setUseInnerVoice(false);
            AmapNaviPage.getInstance().showRouteActivity(activity, params, new NaviCallback(this));
        }

        class NaviCallback implements INaviInfoCallback {
            final NaviStartTask startTask;

            NaviCallback(NaviStartTask startTask) {
                this.startTask = startTask;
            }

            @Override
            public void onInitNaviFailure() {
            }

            @Override
            public void onDayAndNightModeChanged(int dayAndNightMode) {

            }

            @Override
            public void onBroadcastModeChanged(int broadcastMode) {
            }

            @Override
            public void onScaleAutoChanged(boolean isAutoScale) {

            }

            /**
             * Leaving the page only stops the tracker; closeListener is not notified on this path.
             */
            @Override
            public void onExitPage(int type) {
                startTask.controller.tracker.stop();
                LOG.trace("tts closed and navi exited");
            }

            @Override
            public void onStrategyChanged(int strategy) {
            }

            @Override
            public View getCustomNaviBottomView() {
                return null;
            }

            @Override
            public View getCustomNaviView() {
                return null;
            }

            @Override
            public void onArriveDestination(boolean isEmulatorNavi) {
                startTask.controller.closeNavi();
            }

            @Override
            public void onArrivedWayPoint(int wayID) {
            }

            @Override
            public void onGetNavigationText(String s) {
                // drop the leading "准备出发" prefix
                if (s.startsWith("准备出发")) {
                    // The prefix is four characters long, so substring(4) removes exactly it and
                    // nothing more.
                    s = s.substring(4);
                }

                startTask.controller.tracker.updateNavigationText(s);
            }

            @Override
            public void onCalculateRouteFailure(int errorInfo) {
            }

            @Override
            public void onReCalculateRoute(int i) {
            }

            @Override
            public void onStartNavi(int type) {
                // Recorded so onLocationChange can tell whether arrival falls within 3 s of the
                // start.
                startTask.controller.navStartTime = new Date().getTime();
                ToastUtil.showTextToast(startTask.controller.activity, startTask.name, 1);
            }

            @Override
            public void onLocationChange(AMapNaviLocation location) {
                // Straight-line metres from the current fix to the destination. Example with
                // autoExit true: 15 m reached 5 s after start closes navigation; 15 m reached
                // after 2 s only sets exitPending, and later fixes then skip the close.
                double dst = AMapUtils.calculateLineDistance(
                        new LatLng(location.getCoord().getLatitude(), location.getCoord().getLongitude()), startTask.dest);
                if (startTask.autoExit && dst <= ARRIVE_DISTANCE) {
                    if (!startTask.controller.exitPending) {
                        LOG.debug("navi auto closed");
                        // within 3 s of the start only mark the exit as pending
                        if (new Date().getTime() - startTask.controller.navStartTime < 3000) {
                            startTask.controller.exitPending = true;
                        } else {
                            startTask.controller.closeNavi();
                        }
                    }
                }
                LOG.trace("navi dist: " + dst);
            }

            @Override
            public void onCalculateRouteSuccess(int[] ints) {
            }

            @Override
            public void onMapTypeChanged(int i) {

            }

            @Override
            public View getCustomMiddleView() {
                return null;
            }

            @Override
            public void onNaviDirectionChanged(int i) {

            }

            @Override
            public void onStopSpeaking() {
            }
        }
    }

    private boolean isArrived(LatLng target) {
        return false;
    }

    public void scheduleReopen(LatLng start, LatLng dest, String name, String desc) {
        LOG.trace("navi canReopen: " + canReopen);
        if (!canReopen) {
            return;
        }
        // Cleared before posting, so each external close leads to at most one reopen.
        canReopen = false;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reopens with an empty phone number, so no call button is added; startNavi waits
                // another 1000 ms, so the page opens about 2 s after this call.
                startNavi(start, dest, name, desc, "", 1000);
            }
        }, 1000);
    }

    /**
     * delay is the number of milliseconds before the route page opens, and the call-button task
     * runs 2000 ms after that.
     */
    public void startNavi(LatLng start, LatLng dest, String name

            , String desc, String phone, int delay) {

        Poi poi1 = new Poi("我的位置", start, "");
        Poi poi2 = new Poi(name, dest, "");

        boolean state = false;

        // Drops any earlier external-close flag, so a later scheduleReopen returns early until
        // onExternalClose(true) sets it again.
        canReopen = state;
        startPoint = start;
        destPoint = dest;
        destLat = dest.latitude;
        destLon = dest.longitude;
        destName = name;
        // The tracker is reset and given desc before the page is posted, so text from an earlier
        // trip does not carry over.
        tracker.reset();
        tracker.setDestName(desc);
        exitPending = false;

        double dst = AMapUtils.calculateLineDistance(start, dest);
        // Starting within 20 m of the destination turns autoExit off, so the page does not close
        // at the very first fix. Example: a start 12 m away gives false, 500 m gives true.
        boolean autoExit = dst > ARRIVE_DISTANCE;

        LOG.trace("autoExit: " + autoExit + ", dist: " + dst);

        new Handler(Looper.getMainLooper()).postDelayed(new NaviStartTask(this, poi1, poi2, dest, autoExit, name), delay);

        // once the route page is shown, add a call button to it
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs delay + 2000 ms later; if the route page is not in front, or phone is null
                // or empty, nothing is added.
                currentActivity = ActivityHolder.getCurrentActivity();
                if (currentActivity != null && currentActivity instanceof AmapRouteActivity) {
                    if (phone != null && !phone.isEmpty()) {
                        ViewGroup contentView = currentActivity.findViewById(android.R.id.content);
                        // The button layout is appended to the first child of the content frame,
                        // which is the route page's own root view.
                        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);
                        View view = currentActivity.getLayoutInflater().inflate(R.layout.navi_view_call, null);
                        rootView.addView(view);
                        view.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils2.dialServicePhone(currentActivity, false);
                            }
                        });
                    }
                }
            }
        }, delay + 2000);

    }

    /**
     * Notified by closeNavi after the route page is closed, on arrival or on auto-exit.
     */
    public interface OnNaviClosedListener {

        void onNaviClosed();

    }
}
