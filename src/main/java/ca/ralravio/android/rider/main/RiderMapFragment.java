/*
 * Runs the rider's map screen for the stored ride request. The screen shows the rider's location,
 * a pickup or drop-off marker, the driver's car and a driving route, along with two swipe buttons,
 * an order button and a QR entry. refreshStatus reloads the request and, by its status, switches
 * the visible layouts, starts or stops driver-position polling, forces a location upload, rebuilds
 * the markers and discards the old route. Two Timers repeat work: pollTimer fetches driver GPS on
 * the UI thread and moves the car marker, and orderRefreshTimer asks refreshRoute for a new route,
 * which only proceeds while isWaitingForDriver is set. Location fixes are appended as deltas to
 * the shared DriverQuery and posted at most once per refresh interval unless forced. onResume
 * starts location updates, refreshes the status and starts route polling, and onPause stops
 * location updates and both timers.
 */
package ca.ralravio.android.rider.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.DriveRouteOverlay;
import ca.ralravio.android.ScanResultListener;
import ca.ralravio.android.Logger3;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.MapUtils;
import ca.ralravio.android.Analytics;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.DriverLocation;
import ca.ralravio.android.RoutePoint;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.CrossCityQrCode;
import ca.ralravio.android.DriverQuery;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ScanConfig;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.DriveRouteSearcher;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.ButtonWIthPanGesture;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.librarymain.profile.DriverInfoFragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.google.zxing.client.android.O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RiderMapFragment extends Fragment implements AMap.OnMarkerClickListener, AMap.OnMapTouchListener {
    // --- Constants ---
    private static final int REQUEST_CODE = 32300;
    private static final Logger3 LOG = LoggerFactory.getLogger(RiderMapFragment.class);

    // Polling & UI timing
    private long locationIntervalMs  = 3000L;   // GPS polling (ms)
    /**
     * Fixes that arrive sooner than this after DriverQuery.lastTime are dropped entirely, not
     * merged into the next point.
     */
    private long uploadIntervalMs    = 12000L;  // min interval between recorded points (ms)
    /**
     * A forced postLocationIfDue ignores this interval but still moves lastUploadTime forward,
     * which restarts the wait for unforced uploads.
     */
    private long refreshIntervalMs   = 60000L;  // min interval between unforced uploads (ms)
    private long lastUploadTime      = 0L;      // timestamp of last upload (ms)

    // --- UI Components ---
    MapView mapView;
    private AMap aMap;
    private RiderMainActivity activity;
    private LocationTracker locationProvider;
    private DriveRouteOverlay routeOverlay;

    private ButtonWIthPanGesture leftSwipeButton;
    private ButtonWIthPanGesture rightSwipeButton;

    private TextView etaText;
    private View etaLayout;
    private View orderButton;
    private View orderFooter;
    private View mapControlsLayout;
    private View alarmButton;
    private View tripLayout;
    private View idleLayout;

    // Map markers/paths
    private Marker locationMarker;
    private Marker startMarker;
    private Marker destinationMarker;
    /**
     * Created from the first usable driver GPS reading and removed by refreshMarkers when the
     * status is 21.
     */
    private Marker carMarker;
    /**
     * Path of the route currently drawn, which zoomToFitMarkers uses so the fit covers the route
     * as well as the markers. It is null while no route is shown.
     */
    private DrivePath currentPath = null;

    private DriverInfoFragment profileFragment;
    private String cancelText;
    private String pickupText;
    private String waitingText;
    private String tipText;
    private String finishedText;

    /**
     * Driver-position timer, started by startDriverPollingUi and cancelled by stopDriverPolling.
     */
    private Timer pollTimer;

    /**
     * Starts as an empty DriverLocation so updatePickupTime can read coordinates before the first
     * response. Each successful GPS response replaces it.
     */
    private DriverLocation driverPosition = new DriverLocation();

    // Map-related flags
    private boolean isMapTouched = false;
    /**
     * Pixel paddings for the map fit. The 220 defaults apply until measureLayoutLater replaces
     * them with measured view heights.
     */
    private int topPadding = 220;
    private int bottomPadding = 220;
    private boolean isMapLocked = false;

    // --- Fragment Lifecycle ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a RiderMainActivity, or this cast throws ClassCastException. Most later
        // callbacks go through this reference.
        activity = (RiderMainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.e6, container, false);

        alarmButton = view.findViewById(R.id.cx);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CordovaWebViewActivity.push(getActivity(), "alarm");
            }
        });

        // Initialize MapView
        mapView = (MapView) view.findViewById(R.id.o6);
        // The saved state must reach MapView.onCreate before getMap is used. onResume, onPause and
        // onDestroy forward the matching lifecycle calls.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // Applies the custom style and turns off the built-in zoom, my-location and compass
        // controls. This screen supplies its own controls and fits the camera itself.
        MapUtils.applyCustomMapStyle(aMap, this.getContext());
        aMap.setOnMarkerClickListener(this);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.setOnMapTouchListener(this);

        // Location updates
        locationProvider = new LocationTracker(activity, null, false, locationIntervalMs, new LocationTracker.LocationCallback() {
            @Override
            public void onCityLocated(String cityName, String adCode, LatLng latLng, AMapLocation location) {
                RiderMapFragment.this.onLocationChanged(latLng, location);
            }
        });

        initViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed together with the fragment, and the field is then cleared.
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves marker clicks to the map's default handling.
        return false;
    }

    @Override
    public void onPause() {
        mapView.onPause();
        // Stopping the route timer also clears isWaitingForDriver, so no routes are requested
        // until refreshStatus sets the flag again.
        locationProvider.stopLocation();
        stopDriverPolling();
        stopOrderRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        locationProvider.startLocation();
        // refreshStatus must run before startStatusPolling. That method keeps the
        // isWaitingForDriver value refreshStatus has just set while it replaces the timer.
        refreshStatus();
        // The layout is measured after a delay, because view heights are not known yet at resume
        // time.
        measureLayoutLater();
        startStatusPolling();
    }

    @Override
    public void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                isMapTouched = true;
                // fall through
            case MotionEvent.ACTION_UP:
                isMapTouched = false;
                break;
            default:
                // keep previous
                break;
        }
    }

    // --- Order Lifecycle ---

    private void onOrderClick() {
        activity.startOrderFlow();
    }

    void resetMap() {
        activity.resetActivityView();
    }

    // --- UI Setup ---

    private void initViews(View view) {
        // These strings are cached so setHintText and updatePickupTime can compare them with the
        // hint currently on screen.
        cancelText = getResources().getString(R.string.k);
        pickupText = getResources().getString(R.string.h);
        tipText = getResources().getString(R.string.e8);
        waitingText = getResources().getString(R.string.oo);
        finishedText = getResources().getString(R.string.oc);

        tripLayout = view.findViewById(R.id.ms);
        idleLayout = view.findViewById(R.id.n_);
        mapControlsLayout = view.findViewById(R.id.lg);

        // Swipe buttons
        leftSwipeButton = (ButtonWIthPanGesture) view.findViewById(R.id.d2);
        rightSwipeButton = (ButtonWIthPanGesture) view.findViewById(R.id.de);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The value is half the screen width, capped at 500 px. The halving is integer division
        // before widening, so a 721 px width gives 360, and a 1080 px width gives 540, which is
        // capped to 500.
        double minSwipeDistance = metrics.widthPixels / 2;
        if (minSwipeDistance > 500) minSwipeDistance = 500;

        LOG.trace("minSwipeDistance: " + minSwipeDistance);
        final double swipeThreshold = minSwipeDistance;

        // A tap shows a toast. While dragging, the background turns red once the drag passes the
        // threshold. On release the background always returns to blue, and showOrderStatus opens
        // only if the release point is past the threshold.
        leftSwipeButton.panListener = new ButtonWIthPanGesture.PanListener() {
            @Override
            public void onPanStart() {
                leftSwipeButton.getBackground().setColorFilter(Color.parseColor("#E0E0E0"), android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

            @Override
            public void onTap() {
                showSwipeHint();
            }

            @Override
            public void onPanMove(double xDrag) {
                if (xDrag > swipeThreshold) {
                    leftSwipeButton.getBackground().setColorFilter(Color.parseColor("#F44336"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    leftSwipeButton.getBackground().setColorFilter(Color.parseColor("#E0E0E0"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onPanEnd(double xDrag) {
                leftSwipeButton.getBackground().setColorFilter(Color.parseColor("#2196F3"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                if (xDrag > swipeThreshold) {
                    showOrderStatus();
                    LOG.trace("swiped");
                }
            }
        };

        // Behaves the same way as the left button, except that a release past the threshold opens
        // the cancel confirmation instead.
        rightSwipeButton.panListener = new ButtonWIthPanGesture.PanListener() {
            @Override
            public void onPanStart() {
                rightSwipeButton.getBackground().setColorFilter(Color.parseColor("#E0E0E0"), android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

            @Override
            public void onTap() {
                showSwipeTip();
            }

            @Override
            public void onPanMove(double xDrag) {
                if (xDrag > swipeThreshold) {
                    rightSwipeButton.getBackground().setColorFilter(Color.parseColor("#F44336"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    rightSwipeButton.getBackground().setColorFilter(Color.parseColor("#E0E0E0"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onPanEnd(double xDrag) {
                rightSwipeButton.getBackground().setColorFilter(Color.parseColor("#2196F3"), android.graphics.PorterDuff.Mode.SRC_ATOP);
                if (xDrag > swipeThreshold) {
                    showCancelConfirm();
                    LOG.trace("swiped");
                }
            }
        };
        orderFooter = view.findViewById(R.id.h2);
        etaText = (TextView) view.findViewById(R.id.z5);
        etaLayout = view.findViewById(R.id.z6);

        orderButton = view.findViewById(R.id.m4);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOrderClick();
            }
        });

        View qrButton = view.findViewById(R.id.k3);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQrScan();
            }
        });

        // The profile fragment is placed into the same container that orderFooter refers to, so
        // its content counts towards the height that measureLayoutLater reads for topPadding.
        profileFragment = DriverInfoFragment.newInstance(true, false);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.h2, profileFragment);
        fragmentTransaction.commit();

    }

    /**
     * Waits two seconds on the calling thread's looper for the layout to settle, then derives both
     * paddings and refits the map. For example, a footer of 300 px and an order button of 120 px
     * give topPadding 300 + 120 + 160 = 580. bottomPadding adds the height of mapControlsLayout
     * (or of tripLayout when the controls are not visible), the height of the left swipe button
     * (or of the right one when the left is not visible), and 60.
     */
    void measureLayoutLater() {
        // Measure map control boundaries after the layout is ready
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topPadding = orderFooter.getHeight() + orderButton.getHeight() +100 + 60;
                int h1 = tripLayout.getHeight();
                if (mapControlsLayout.getVisibility() == View.VISIBLE) {
                    h1 = mapControlsLayout.getHeight();
                }
                int h2 = rightSwipeButton.getHeight();
                if (leftSwipeButton.getVisibility() == View.VISIBLE) {
                    h2 = leftSwipeButton.getHeight();
                }
                bottomPadding = h1 + h2 + 60;
                zoomToFitMarkers();
            }
        }, 2 * 1000);
    }

    // --- Screen State Management ---

    /**
     * Main UI state machine. Refreshes map elements and screen layout
     * based on the current ride request status.
     */
    public void refreshStatus() {
        // The request is reloaded from storage on every call, so the screen state comes from the
        // stored request and not from fields of this fragment.
        RideRequest mTmpOrder = RideRequest.loadRideRequest();
        LOG.trace("status: " + mTmpOrder.status);

        boolean hasDriver = mTmpOrder.isDriverAssigned();
        // Because && binds tighter than ||, the flag is true when status is 10 with no driver, or
        // the request is in an early stage, or payStatus is 32.
        activity.setOnlineFlag(!hasDriver && mTmpOrder.status == 10
                || mTmpOrder.isEarlyStage()
                || mTmpOrder.payStatus == 32);
        updateFareVisibility(mTmpOrder);

        // User profile view
        profileFragment.updateViews();

        // Any status other than 22, 10 or 21 leaves the layouts as they were. The markers and
        // route below are still rebuilt.
        switch (mTmpOrder.status) {
            case 22:
                setHintText(mTmpOrder, finishedText);
                mapControlsLayout.setVisibility(View.GONE);
                leftSwipeButton.setVisibility(View.GONE);
                tripLayout.setVisibility(View.GONE);
                rightSwipeButton.setVisibility(View.GONE);
                idleLayout.setVisibility(View.VISIBLE);

                // Both timers stop, and a location upload is forced regardless of the refresh
                // interval.
                isDriverTracking = false;
                stopOrderRefresh();
                stopDriverPolling();
                postLocationIfDue(true);
                break;

            case 10:
                setHintText(mTmpOrder, tipText);
                mapControlsLayout.setVisibility(View.VISIBLE);
                leftSwipeButton.setVisibility(View.VISIBLE);
                tripLayout.setVisibility(View.GONE);
                rightSwipeButton.setVisibility(View.GONE);
                idleLayout.setVisibility(View.GONE);

                // The tracking flag is set after startDriverPollingUi, because stopDriverPolling
                // inside that method clears it. lastRouteTime is zeroed so the next refreshRoute
                // is not held back by its 5 s throttle.
                if (hasDriver) {
                    startDriverPollingUi();
                    isDriverTracking = true;

                    isWaitingForDriver = true;
                    lastRouteTime =0;
                } else {
                    // With no driver yet, the ETA text shows the request's srsTime formatted as a
                    // clock time.
                    String time = DateFormats.timeFormat.format(new Date(mTmpOrder.srsTime));
                    etaText.setText(time);
                    etaLayout.setVisibility(View.INVISIBLE);
                }
                postLocationIfDue(true);
                break;

            case 21:
                setHintText(mTmpOrder, waitingText);
                mapControlsLayout.setVisibility(View.GONE);
                leftSwipeButton.setVisibility(View.GONE);
                tripLayout.setVisibility(View.VISIBLE);
                rightSwipeButton.setVisibility(View.VISIBLE);
                idleLayout.setVisibility(View.GONE);

                // Only the flag is cleared here and pollTimer is not cancelled, so any remaining
                // ticks reach updateDriverPosition and return early.
                isDriverTracking = false;

                isWaitingForDriver = true;
                lastRouteTime =0;
                postLocationIfDue(true);
                break;

            default:
                break;
        }

        // The markers are rebuilt first, because refreshRoute takes its route ends from
        // startMarker, carMarker and destinationMarker.
        refreshMarkers();

        if (routeOverlay != null) {
            routeOverlay.clear();
            routeOverlay = null;
            currentPath = null;
        }

        // Requests a route only when a driver is assigned. refreshRoute still needs
        // isWaitingForDriver, a rider location fix and the 5 s gap.
        if(hasDriver) {
            refreshRoute();
        }

    }

    // --- Map Centering/Fit ---

    public void zoomToFitMarkers() {
        // Collects only the markers that currently exist, so the fit covers whichever of location,
        // car, pickup and destination are on the map.
        ArrayList<Marker> markers = new ArrayList<>();

        if (locationMarker != null) {
            markers.add(locationMarker);   // 我的位置
        }
        if (carMarker != null) {
            markers.add(carMarker);
        }
        if (startMarker != null) {
            markers.add(startMarker);
        }
        if (destinationMarker != null) {
            markers.add(destinationMarker);
        }

        // currentPath is passed as well, so a drawn route is kept inside the padded view.
        MapUtils.zoomToRouteWithPadding(aMap, markers, currentPath, topPadding, bottomPadding);

        LOG.trace("markers size: " + markers.size());
    }

    // --- Route refresh (every 30s) ---

    private void startStatusPolling() {
        // Any existing refresh timer is cancelled first, so repeated resumes do not stack timers.
        // The waiting flag that refreshStatus has just set is kept for the new timer.
        boolean waiting = isWaitingForDriver;
        stopOrderRefresh();
        isWaitingForDriver = waiting;
        orderRefreshTimer = new Timer();
        // The first refresh comes 30 s after scheduling, then one every 30 s until
        // stopOrderRefresh cancels the timer.
        orderRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshRoute();
            }
        }, 1000 * 30, 1000 * 30);
    }

    // --- QR Scan ---
    private void startQrScan() {
        // Clears the stored cross-city fields before scanning, so a cancelled or unparsable scan
        // leaves srsCity empty and fTime at 0.
        clearPrice();
        ScanConfig config = new ScanConfig.Builder().setShowAlbum(false)
                .setTitle(" ")
                .setColor("#00ACF1")
                .build();

        O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000(getActivity(), config, new ScanResultListener() {
            @Override
            public void onScanResult(int resultCode, Intent data) {
                // Only result code 0 is handled, and the text is read from the
                // INTENT_KEY_RESULT_SUCCESS extra. Other codes are ignored.
                if(resultCode == 0) {
                    String resultString = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                    onQrScanned(resultString);
                }
            }

        });
    }

    private void onQrScanned(String result) {
        RideRequest mTmpOrder = RideRequest.loadCcrRequest();

        try {
            // The scanned text must be JSON for CrossCityQrCode. Its code becomes srsCity, and its
            // type, normalized by AppUtils2 and parsed as an int, becomes fTime.
            CrossCityQrCode r = Analytics.JSON.fromJson(result, CrossCityQrCode.class);
            mTmpOrder.srsCity = r.code;
            mTmpOrder.fTime = Integer.parseInt(AppUtils2.normalizeIdentifier(String.valueOf(r.type)));
            mTmpOrder.saveCcr();
            LOG.trace("CrossCityQrCode: " + r.toString());
        } catch (Exception exc) {
            // Any parse or number error is logged and the page is not opened, leaving the values
            // cleared by clearPrice.
            LOG.error("",exc);
            return;
        }
        // Reached only after the scanned values have been saved, so the web page can read them
        // from the stored cross-city request.
        CordovaWebViewActivity.push(getActivity(), "rider_ccr_order");
    }

    // --- Dialogs ---

    private void showSwipeTip() {
        String tip = "请从左向右滑动此按钮";
        ToastUtil.showTextToast(getActivity(), tip,0);
    }

    private void showSwipeHint() {
        ToastUtil.showTextToast(getActivity(), "请从左向右滑动此按钮",0);
    }

    private void showCancelConfirm() {
        // The listener handed to the dialog calls cancelOrder.
        AppUtils2.showConfirmDialog(getActivity(), getString(R.string.lp),
                R.string.lo, R.string.cf,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelOrder();
                    }
                });
    }

    void setHintText(RideRequest order, String hint) {
        // A request with a pickup time and no driver always shows the fixed scheduled-trip text,
        // whatever hint was passed.
        if (order.hasPickupTime() && !order.isDriverAssigned()) {
            activity.hintText.setText("预约行程");
        } else {
            String oldHint = activity.hintText.getText().toString();
            // If the screen already shows cancelText or pickupText, a tipText update is ignored,
            // so a status-10 refresh does not overwrite those messages. Any other hint replaces
            // them.
            if (oldHint.equals(cancelText) || oldHint.equals(pickupText)) {
                if (hint.equals(tipText)) {
                    return;
                }
            }
            activity.hintText.setText(hint);
        }
    }

    // --- Map Data Updates ---

    private void updatePickupTime() {
        LOG.trace("updatePickupTime");
        RideRequest mTmpOrder = RideRequest.loadRideRequest();
        // ETA updates apply only at status 10.
        if (mTmpOrder.status != 10) {
            return;
        }
        String ht = activity.hintText.getText().toString();
        // When the hint equals pickupText, a fixed arrival text is shown and no route search is
        // made.
        if (ht.equals(pickupText)) {
            etaText.setText("已到达接驾地");
            etaLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // The search runs between the pickup point and the driver's last known position. showEta
        // receives the result asynchronously.
        new DriveRouteSearcher(getActivity(), new DriveRouteSearcher.RouteCallback() {
            @Override
            public void onRouteFound(DrivePath path, DriveRouteResult result) {
                showEta(path, result);
            }
        }).searchRoute(
                mTmpOrder.srsLat, mTmpOrder.srsLng,
                driverPosition.lat, driverPosition.lng);
    }

    private boolean isDriverTracking = false;
    private void updateDriverPosition() {
        LOG.trace("updateDriverPosition: " + isDriverTracking);
        // Polling ticks do nothing unless refreshStatus has enabled tracking for status 10 with a
        // driver assigned.
        if(!isDriverTracking) {
            return;
        }

        RideRequest mTmpOrder = RideRequest.loadRideRequest();

        ApiClient.enqueueCall(null,
                ApiClient.service.getDriverGps(mTmpOrder.requestId),
                new ApiCallback<DriverLocation>() {
                    @Override
                    public void onResponse(Call<DriverLocation> call, ApiResponse<DriverLocation> response) {
                        // An unsuccessful or failed call leaves driverPosition and the car marker
                        // unchanged.
                        if (!response.isSuccess()) {
                            return;
                        }

                        driverPosition = response.getData();
                        updateCarMarker();
                    }

                    @Override
                    public void onFailure(Call<DriverLocation> call, Throwable t) {
                    }
                });
    }

    private void updateCarMarker() {
        LOG.trace("driver gps: " + driverPosition.toString());
        // A reading with either coordinate strictly between -0.1 and 0.1 (for example lat 0.05 or
        // lng -0.02) is skipped, and the marker stays where it was.
        if (driverPosition.lat < 0.1 && driverPosition.lat > -0.1 || driverPosition.lng < 0.1 && driverPosition.lng > -0.1) {
            return;
        }
        // The first accepted reading creates the marker and refits the map. Later readings only
        // move it, without refitting.
        if (carMarker == null) {
            LatLng latLng = new LatLng(driverPosition.lat, driverPosition.lng);
            carMarker = aMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.gs)));
            zoomToFitMarkers();

            LOG.trace("created car marker");
        } else {
            carMarker.setPosition(new LatLng(driverPosition.lat,driverPosition.lng));
        }
        // Every accepted reading also triggers a new ETA search.
        updatePickupTime();
    }

    private void cancelOrder() {
        final RideRequest mTmpOrder = RideRequest.loadRideRequest();
        ApiClient.enqueueCall(getActivity(),
                ApiClient.service.cancelRideNotInCar(mTmpOrder.requestId),
                new ApiCallback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                        // An unsuccessful response shows a toast and leaves the screen as it is. A
                        // successful one saves the request through saveTmp and then refreshes the
                        // activity's ride UI.
                        if (!response.isSuccess()) {
                            ToastUtil.showTextToast(getActivity(), "操作失败", 0);
                            return;
                        }

                        mTmpOrder.saveTmp();

                        activity.refreshRideUi();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // A network failure still refreshes the activity's ride UI, without saving
                        // the request.
                        activity.refreshRideUi();
                    }
                });
    }

    /**
     * Time in ms of the last refreshRoute attempt, used for the 5 s throttle. Setting it to 0
     * allows the next attempt at once.
     */
    long lastRouteTime = 0L;
    private void refreshMarkers() {

        // Pickup and destination markers are rebuilt on each call. The car marker is kept except
        // at status 21.
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }

        RideRequest mTmpOrder = RideRequest.loadRideRequest();

        switch (mTmpOrder.status) {
            case 10:
                LatLng pickup = new LatLng(mTmpOrder.srsLat, mTmpOrder.srsLng);
                startMarker = aMap.addMarker(new MarkerOptions()
                        .position(pickup)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.i1))
                        .title(mTmpOrder.srsPlace));
                break;

            // At status 21 the car marker is removed, because routes are then drawn from the
            // rider's own position.
            case 21:
                if (carMarker != null) {
                    carMarker.remove();
                    carMarker = null;
                }

                // With more than two stops, the marker goes to the stop picked by the order
                LatLng dropoff = new LatLng(mTmpOrder.sreLat, mTmpOrder.sreLng);
                // Only orders with more than two stops use findPendingStop. If it returns null, the
                // order's final drop-off is kept.
                if(mTmpOrder.stops.size() > 2){
                    RoutePoint waypoint = mTmpOrder.findPendingStop();
                    if(waypoint != null) {
                        dropoff = new LatLng(waypoint.lat, waypoint.lng);
                    }
                }

                destinationMarker = aMap.addMarker(new MarkerOptions()
                        .position(dropoff)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.hy))
                        .title(mTmpOrder.srePlace));
                break;
        }

        // The map is refit after every rebuild so the new marker set is in view.
        zoomToFitMarkers();
    }

    /**
     * Set by refreshStatus for status 10 with a driver and for status 21. stopOrderRefresh clears
     * it.
     */
    boolean isWaitingForDriver = false;
    private void refreshRoute() {
        // draw route of current stage
        long now = new Date().getTime();
        // Returns when the flag is unset or when less than 5000 ms have passed since the last
        // attempt. With an attempt at t=0, a call at t=3000 returns and a call at t=6000 proceeds.
        // The time is recorded before the location and marker checks, so an attempt that stops at
        // those checks still starts a new 5 s window.
        if ((!isWaitingForDriver ||(now - lastRouteTime < 5000))){
            return;
        }
        lastRouteTime = now;

        // A route needs the rider's last fix from LocationTracker even at status 10, where it is
        // not one of the route ends.
        if(LocationTracker.lastLatLng == null) {
            return;
        }

        LatLng start = null;
        LatLng end = null;
        RideRequest mTmpOrder = RideRequest.loadRideRequest();
        // Status 10 routes from the car to the pickup marker. Status 21 routes from the rider's
        // position to the destination marker, unless the request reports it is at drop-off.
        if (mTmpOrder.status == 10) {
            if (carMarker != null && startMarker != null) {
                start = carMarker.getPosition();

                end = startMarker.getPosition();
            }
        } else if (mTmpOrder.status == 21) {
            if(mTmpOrder.isAtDropoff()) {
                return;
            }
            if (destinationMarker != null) {
                start = LocationTracker.lastLatLng;

                end = destinationMarker.getPosition();
            }
        }

        if (start == null || end == null) {
            return;
        }

        // The route arrives asynchronously in onRouteDrawn.
        DriveRouteSearcher searcher = new DriveRouteSearcher(getActivity(), new DriveRouteSearcher.RouteCallback() {
            @Override
            public void onRouteFound(DrivePath path, DriveRouteResult result) {
                onRouteDrawn(path, result);
            }
        });
        searcher.searchRoute(start.latitude, start.longitude, end.latitude, end.longitude);

    }

    private void onRouteDrawn(DrivePath path, DriveRouteResult result) {
        LOG.trace("path found");
        // A null path or result keeps the route already on the map.
        if( path == null || result == null) {
            return;
        }

        // The previous overlay is cleared before a new one is built, so at most one route is drawn
        // at a time.
        if (routeOverlay != null) {
            routeOverlay.clear();
            routeOverlay = null;
            currentPath = null;
        }
        routeOverlay = new DriveRouteOverlay(getActivity(), aMap, path, result.getStartPos(),
                result.getTargetPos(), null);
        routeOverlay.setVisible(false);
        routeOverlay.show();
        routeOverlay.zoom();

        // Recording the path lets later fits, such as those from car-marker creation or
        // measureLayoutLater, keep the route in view.
        currentPath = path;

        zoomToFitMarkers();
    }

    private void clearPrice() {
        // Empties the cross-city fields that onQrScanned fills.
        RideRequest mTmpOrder = RideRequest.loadCcrRequest();
        mTmpOrder.srsCity = "";
        mTmpOrder.fTime = 0;
        mTmpOrder.saveCcr();
    }

    /**
     * Makes the fixed-price toast appear at most once for each fragment instance.
     */
    private boolean hasShownPriceTip = false;

    private void queryPrice() {
        final RideRequest mTmpOrder = RideRequest.loadRideRequest();

        // The response data from this call is read as a price string.
        ApiClient.enqueueCall(getActivity(),
                ApiClient.service.cancelRideByRider(mTmpOrder.requestId),
                new ApiCallback<String>() {
                    @Override
                    public void onResponse(Call<String> call, ApiResponse<String> response) {
                        // The request is saved through saveTmp before the response is checked, so
                        // this happens on every response. An unsuccessful response or a price of
                        // "0" only refreshes the activity's ride UI.
                        mTmpOrder.saveTmp();
                        if (!response.isSuccess()) {
                            activity.refreshRideUi();
                            return;
                        }

                        String price = response.getData();
                        if(price.equals("0")) {
                            activity.refreshRideUi();
                            return;
                        }

                        // For an early-stage request fTime is zeroed. Then fBase and fDist both
                        // take the parsed price, for example "1500" gives 1500 for each, fFix
                        // becomes 41 and status becomes 30 before reset and resetMap.
                        if (mTmpOrder.isEarlyStage()) {
                            mTmpOrder.fTime = 0;
                        }
                        mTmpOrder.fBase = Integer.parseInt(price);
                        mTmpOrder.fDist = mTmpOrder.fBase;
                        mTmpOrder.fFix = 41;
                        mTmpOrder.status = 30;

                        mTmpOrder.reset();

                        resetMap();

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // On a network failure only an error toast is shown, and the stored
                        // request is untouched.
                        ToastUtil.showResToast(getActivity(), R.string.ox, 0);
                    }
                });
    }

    private void updateFareVisibility(RideRequest order) {
        // The order button is hidden by default and shown only when status is 21, fTime is
        // positive and payStatus is 30.
        orderButton.setVisibility(View.GONE);

        boolean isCompleted = (order.status == 21
                && order.fTime > 0 && order.payStatus == 30);
        // Driver set a fixed price: offer immediate payment
        if (isCompleted) {
            orderButton.setVisibility(View.VISIBLE);
            if(!hasShownPriceTip) {
                ToastUtil.showTextToast(getActivity(), "司机已设置一口价，您可以立即支付", 0);
                hasShownPriceTip = true;
            }
        }
    }

    /**
     * Clears the tracking flag even when no timer exists, so it can be called repeatedly.
     */
    private void stopDriverPolling() {
        isDriverTracking = false;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    Timer orderRefreshTimer = null;

    private void startDriverPollingUi() {
        stopDriverPolling();

        pollTimer = new Timer();
        LOG.trace("timer created. ");
        // The first tick comes after 500 ms, then one every 20 s. Each tick is posted to the UI
        // thread, because updateDriverPosition touches markers and views.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RiderMapFragment.this.updateDriverPosition();
                    }
                });
            }
        }, 500, 1000 * 20);
    }
    /**
     * Also clears isWaitingForDriver, which is why startStatusPolling saves and restores that flag
     * around this call.
     */
    private void stopOrderRefresh() {
        isWaitingForDriver = false;
        if (orderRefreshTimer != null) {
            orderRefreshTimer.cancel();
            orderRefreshTimer = null;
        }
    }

    /**
     * Asks for confirmation first, then fetches the cancel fee. An unsuccessful response saves the
     * request and refreshes the activity's UI. A fee of "0" goes straight to queryPrice, and any
     * other fee shows a warning dialog whose listener calls queryPrice.
     */
    private void showOrderStatus() {
        final RideRequest order = RideRequest.loadRideRequest();
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiClient.enqueueCall(getActivity(), ApiClient.service.getRiderCancelFee(order.requestId),
                        new ApiCallback<String>() {
                            @Override
                            public void onResponse(Call<String> call, ApiResponse<String> response) {
                                if (!response.isSuccess()) {
                                    order.saveTmp();
                                    activity.refreshRideUi();
                                    return;
                                }

                                String amount = response.getData();
                                if (amount.equals("0")) {
                                    queryPrice();
                                    return;
                                }

                                // The fee string is parsed as an integer and divided by 100.0, so
                                // "1250" becomes 12.5 before AppUtils2.formatYuan formats it.
                                Double price = Integer.parseInt(amount)/100.0;

                                // The message prefix depends on whether the request has a pickup
                                // time (srsTime > 0).
                                int resId = (order.srsTime > 0L) ? R.string.ch : R.string.cj;
                                String s = getActivity().getString(resId);
                                s += AppUtils2.formatYuan(price);
                                s += getActivity().getString(R.string.ck);

                                AppUtils2.showWarningDialog(getActivity(), s, R.string.ql, R.string.j3,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                queryPrice();
                                            }
                                        });

                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                ToastUtil.showResToast(getActivity(), R.string.ox, 0);
                            }

                        });

            }
        };

        AppUtils2.showConfirmDialog(getActivity(), getString(R.string.cl), R.string.ql, R.string.j3, listener1);
    }

    public void showEta(DrivePath path, DriveRouteResult result) {
        LOG.trace("got route for time");
        if( path == null) {
            LOG.info("driver path is null");
            return;
        }

        // The route duration is truncated to an int before AppUtils2.formatDurationShort formats
        // it for the ETA text.
        int driverEta = (int)path.getDuration();

        String time = AppUtils2.formatDurationShort(driverEta, activity);
        etaText.setText(time);

        etaLayout.setVisibility(View.INVISIBLE);
    }

    private void onLocationChanged(LatLng myLatLng, AMapLocation aMapLocation) {
        if (myLatLng == null) {
            return;
        }
        // adCode stays 0 when the location's ad code is missing or not numeric.
        int adCode = 0;
        try {
            adCode = Integer.parseInt(aMapLocation.getAdCode());
        } catch (Exception exc) { }
        // The upload runs before the marker update, and it is throttled on its own inside
        // uploadLocation.
        uploadLocation(myLatLng, adCode);

        if (locationMarker == null) {
            locationMarker = LocationTracker.createBluePoint(aMap, myLatLng, getContext());
        } else {
            locationMarker.setPosition(myLatLng);
        }

        LocalSettings setting = LocalSettings.load();
        // The address is stored only when it is non-empty, so a fix without an address keeps the
        // last saved one.
        if(!aMapLocation.getAddress().isEmpty()) {
            setting.currentAddress = aMapLocation.getAddress();
            setting.save();
        }


    }

    /**
     * Each stored point is encoded relative to the previous one. Latitude and longitude deltas are
     * scaled by 100000 and truncated, and the elapsed seconds are added. For example, moving from
     * 43.65000 to 43.65123 in 15000 ms appends "123,<dLng>,15;".
     */
    private void uploadLocation(LatLng myLatLng, int adCode) {
        long now = new Date().getTime();
        DriverQuery loc = DriverQuery.getInstance();
        long intMs = now - loc.lastTime;
        // Only persist points so frequently; upload after a longer interval.
        if(intMs < uploadIntervalMs) {
            return;
        }

        long dtLat = Double.valueOf((myLatLng.latitude - loc.lastLat) * 100000).longValue();
        long dtLng = Double.valueOf((myLatLng.longitude-loc.lastLng) * 100000).longValue();
        loc.points += dtLat + "," + dtLng + "," + (intMs/1000) + ";";

        // The new fix becomes the reference point for the next delta, and the record is saved
        // before any upload is attempted.
        loc.lastLat = myLatLng.latitude;
        loc.lastLng = myLatLng.longitude;

        loc.adCode = adCode;
        loc.lastTime = now;
        loc.save();

        // An upload is tried at most once per refresh interval. Points accumulate in DriverQuery
        // until one succeeds.
        postLocationIfDue(false);
    }



    void postLocationIfDue(boolean forceUpload) {
        // check if to upload to server
        long now = new Date().getTime();
        if (!forceUpload && now - lastUploadTime < refreshIntervalMs) {
            return;
        }
        // lastUploadTime is set before the request is sent, so a failed upload still holds back
        // unforced uploads for the full interval.
        lastUploadTime = now;

        DriverQuery loc = DriverQuery.getInstance();
        // The rider's own last fix (LocationTracker's); before the first fix the stored position
        // is sent as it is.
        LatLng user = LocationTracker.lastLatLng;

        if (user != null) {
            loc.userLat = user.latitude;
            loc.userLng = user.longitude;
        }

        final RideRequest order = RideRequest.loadRideRequest();
        // The upload carries the current request's id together with the accumulated points.
        loc.orderId = order.requestId;

        ApiClient.enqueueCall(null,
                ApiClient.service.updatePassengerGps(loc),
                new ApiCallback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                        if(!response.isSuccess()){
                            return;
                        }

                        // Points are cleared only after a successful response. After a failure
                        // they stay and go out with the next upload.
                        loc.points = "";
                        loc.save();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                    }
                });
    }

    void resetMapView() {
        activity.resetActivityView();
    }

    private void refreshOverlay() {}

}
