/* Stand-in for the AMap navigation SDK's route/navigation page.
   A plain navigation engine: the route is the straight legs start -> waypoints -> destination;
   it is reported calculated right after the page opens, and navigation starts at once for
   AmapPageType.NAVI or when the start button is tapped. While navigating, GPS fixes from the
   LocationManager are reported through onLocationChange, and reaching a waypoint or the
   destination (within 30 m) through onArrivedWayPoint / onArriveDestination. Leaving the page
   (back, exit button, AmapNaviPage.exitRouteActivity) reports onExitPage with 1 when navigation
   had started, else 0. Must be declared in the app's manifest. */
package com.amap.api.navi;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;
import java.util.Locale;

public class AmapRouteActivity extends Activity implements LocationListener {

    private static final float ARRIVE_METRES = 30f;
    /** Navigation type reported by onStartNavi: real GPS navigation. */
    private static final int GPS_NAVI = 1;
    private static int routeCount = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AmapNaviParams params;
    private INaviInfoCallback callback;
    private FrameLayout root;
    private TextView statusView;
    private Button startButton;
    private LocationManager locationManager;
    private boolean routeReady;
    private boolean navigating;
    private boolean naviStarted;
    private int nextWay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmapNaviPage page = AmapNaviPage.getInstance();
        params = page.params();
        callback = page.callback();
        page.attach(this);
        setContentView(buildContent());
        if (params == null) {
            if (callback != null) {
                callback.onInitNaviFailure();
            }
            finish();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                calculateRoute();
            }
        });
    }

    private View buildContent() {
        root = new FrameLayout(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText(params == null ? "" : name(params.getStart(), "我的位置") + " → " + name(params.getEnd(), ""));
        panel.addView(title);

        statusView = new TextView(this);
        statusView.setText("正在计算路线");
        panel.addView(statusView);

        startButton = new Button(this);
        startButton.setText("开始导航");
        startButton.setVisibility(View.GONE);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavi();
            }
        });
        panel.addView(startButton);

        Button exitButton = new Button(this);
        exitButton.setText("退出");
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        panel.addView(exitButton);

        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void calculateRoute() {
        if (isFinishing()) {
            return;
        }
        if (params.getEnd() == null || params.getEnd().getCoordinate() == null) {
            statusView.setText("路线计算失败");
            if (callback != null) {
                callback.onCalculateRouteFailure(-1);
            }
            return;
        }
        routeReady = true;
        float metres = routeLength();
        statusView.setText(metres < 0 ? "路线已规划" : "全程" + formatDistance(metres));
        if (callback != null) {
            callback.onCalculateRouteSuccess(new int[] {++routeCount});
        }
        if (params.getPageType() == AmapPageType.NAVI) {
            startNavi();
        } else {
            startButton.setVisibility(View.VISIBLE);
        }
    }

    private void startNavi() {
        if (!routeReady || navigating || isFinishing()) {
            return;
        }
        navigating = true;
        naviStarted = true;
        nextWay = 0;
        startButton.setVisibility(View.GONE);
        statusView.setText("导航中");
        if (callback != null) {
            addCustomView(callback.getCustomNaviView(), Gravity.TOP);
            addCustomView(callback.getCustomMiddleView(), Gravity.CENTER);
            addCustomView(callback.getCustomNaviBottomView(), Gravity.BOTTOM);
            callback.onStartNavi(GPS_NAVI);
            float metres = routeLength();
            // This stub sends guidance text only here and on arrival. The SDK's page sends each
            // spoken turn instruction through onGetNavigationText as the drive goes on.
            callback.onGetNavigationText(metres < 0 ? "准备出发" : "准备出发，全程" + formatDistance(metres));
        }
        startLocationUpdates();
    }

    private void addCustomView(View view, int gravity) {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission or no GPS provider: the page stays up without position updates
            statusView.setText("无法获取定位");
        }
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    /**
     * Each fix is checked only against the next waypoint and then the destination. Nothing here
     * notices the driver leaving the route, so onReCalculateRoute is never called. The SDK's page
     * replans and reports through it when the driver goes off route.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!navigating || isFinishing()) {
            return;
        }
        LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
        if (callback != null) {
            callback.onLocationChange(new AMapNaviLocation(new NaviLatLng(here.latitude, here.longitude)));
        }
        if (isFinishing()) {
            return;
        }
        List<Poi> ways = params.getWays();
        if (nextWay < ways.size()) {
            Poi wayPoi = ways.get(nextWay);
            LatLng way = wayPoi == null ? null : wayPoi.getCoordinate();
            if (way == null || AMapUtils.calculateLineDistance(here, way) <= ARRIVE_METRES) {
                if (callback != null) {
                    callback.onArrivedWayPoint(nextWay);
                }
                nextWay++;
            }
            return;
        }
        if (AMapUtils.calculateLineDistance(here, params.getEnd().getCoordinate()) <= ARRIVE_METRES) {
            navigating = false;
            stopLocationUpdates();
            statusView.setText("已到达目的地");
            if (callback != null) {
                callback.onGetNavigationText("到达目的地附近，本次导航结束");
                callback.onArriveDestination(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        navigating = false;
        stopLocationUpdates();
        handler.removeCallbacksAndMessages(null);
        AmapNaviPage.getInstance().detach(this);
        if (params != null && callback != null) {
            callback.onExitPage(naviStarted ? 1 : 0);
        }
        super.onDestroy();
    }

    /** Length of the straight legs in metres, or -1 when the start is unknown. */
    private float routeLength() {
        if (params.getStart() == null || params.getStart().getCoordinate() == null) {
            return -1;
        }
        float total = 0;
        LatLng from = params.getStart().getCoordinate();
        for (Poi way : params.getWays()) {
            if (way != null && way.getCoordinate() != null) {
                total += AMapUtils.calculateLineDistance(from, way.getCoordinate());
                from = way.getCoordinate();
            }
        }
        return total + AMapUtils.calculateLineDistance(from, params.getEnd().getCoordinate());
    }

    private static String formatDistance(float metres) {
        if (metres < 1000) {
            return Math.round(metres) + "米";
        }
        return String.format(Locale.CHINA, "%.1f公里", metres / 1000f);
    }

    private static String name(Poi poi, String fallback) {
        return poi == null || poi.getName() == null || poi.getName().isEmpty() ? fallback : poi.getName();
    }
}
