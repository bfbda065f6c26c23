/*
 * Drives the rider's home map screen: the user picks a pickup and a destination, sees a driving
 * route with estimated distance, time and fare options, and then submits, schedules or cancels a
 * ride request. The floating center pin marks the camera target. When the user stops dragging the
 * map, that point is reverse-geocoded into the pickup or destination text; picking from the place
 * list creates MapPlace markers instead. Once both places exist, refreshLayout searches a route,
 * and onDriveRouteSearched stores distance, duration and price in fields that fillRideRequest
 * copies into fare queries and ride submissions. A repeating timer then refetches fares. The
 * current ride, the scheduled ride store and the cross-city request live in RiderRequest-style
 * saved state, which refreshLayout rereads on each refresh to choose between the waiting view, the
 * order panel and the empty search header.
 */
package ca.ralravio.android.rider.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AddressInfo;
import ca.ralravio.android.AddressResolver;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.CrossCityQrCode;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.DriveRouteOverlay;
import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.Analytics;
import ca.ralravio.android.MapUtils;
import ca.ralravio.android.MapPlace;
import ca.ralravio.android.LocationTracker;
import androidx.annotation.Nullable;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.DriveRouteSearcher;
import ca.ralravio.android.ScanResultListener;
import ca.ralravio.android.ScanConfig;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.TimedLocation;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.AppTypeActivity;
import ca.ralravio.android.common.ArkPartnerApplication;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in onCreateView as the map's marker, click, touch, camera, load and info-window
 * listener, and passed to the place list and fare adapter as their callback, so most user actions
 * arrive through the overridden methods below.
 */
public class RiderMainFragment extends Fragment implements AMap.OnMapClickListener
        , AMap.OnMarkerClickListener
        , AMap.InfoWindowAdapter
        , AMap.OnCameraChangeListener
        , PlaceAdapter.OnItemClickListener
        , AddressResolver.GeocodeListener
        , AMap.OnMapTouchListener
        , AMap.OnMapLoadedListener
        , RideOptionAdapter.OnItemSelectedListener
        , PlaceListLayout.OnCloseListener {


    // interval of the fare option refresh timer
    private static final transient int CARD_DIALOG_SEARCH_DELAY = 20000;
    private static final int ALT_COLOR_RES =
            R.color.hc;
    private static final int ACCENT_COLOR_RES =
            R.color.cy;
    /**
     * Starting value of cityName, kept until the location callback reports a non-empty city;
     * cityName scopes the place list search.
     */
    public static final String DEFAULT_CITY = "北京";
    private static final Logger3 LOG =
            LoggerFactory.getLogger(RiderMainFragment.class);

    private TextView destinationTitleText;
    private double estimatedDistance; // estimated distance, meters
    private View currentRideView;
    private int estimatedDuration; // estimated duration, seconds
    private RecyclerView fareOptionRecyclerView;
    private View mainHeaderView;
    /**
     * Shown in an address field while a reverse geocode is pending; refreshLayout and
     * saveToHistory compare field texts against it to tell a pending lookup from a real address.
     */
    private String loadingAddressText;
    private String defaultPickupText;
    private DrivePath drivePath; // route between pickup and destination
    private TextView destinationText;
    public PlaceListLayout placeListLayout;
    private View callButton;
    private View serviceEntryView;
    MapView mapView;
    private View waitingView;
    private TextView destinationAddressText;
    /**
     * City code from the last pickup reverse geocode; empty when that lookup gave none, and then
     * fillRideRequest and onDriveRouteSearched use myCityCode instead.
     */
    private String pickupCityCode;
    private double estimatedPrice; // estimated price
    private String defaultDestinationText;
    /**
     * Replaced by a new resolver on every lookup in searchAddress; the old resolver's callback is
     * set to null first, so a superseded lookup has no callback to report to.
     */
    AddressResolver destinationSearcher;
    private View confirmButton;
    private LocationTracker locationTracker;
    /**
     * Route drawn from the last successful route search; reset clears it from the map and drops
     * the reference.
     */
    private DriveRouteOverlay routeOverlay;
    private ProgressBar loadingProgress;
    private RideOptionAdapter fareOptionAdapter;
    public AMap aMap;
    /**
     * Filled by estimateDriverRoute, truncated to whole meters, and sent as the request's epDist.
     */
    private int pickupDistance; // driver distance to the pickup point
    private View orderPanel;
    private ImageView locateButton;
    private TextView fareMessageText;
    private String destinationHint; // destination input hint
    private View selectModeView;
    /**
     * Set by a place list click or by tapping a search result marker; applySelectedPlace reads it
     * while the list is shown, and a tap on empty map clears it.
     */
    private Marker selectedMarker; // searched or selected marker
    private View resetButton;
    private View scanButton;
    private String pickupHint; // pickup input hint
    private TextView pickupTimeText;
    private TextView pickupText;
    public Marker myLocationMarker; // current user
    /**
     * Filled by estimateDriverRoute in seconds and sent as the request's epTime.
     */
    private int pickupDuration; // driver time to the pickup point
    private ImageView pickupTimeIcon;
    public RiderMainActivity mainActivity;
    private ImageView centerPin;
    private ca.ralravio.android.common.AdsFirstPageFragment homeCardFragment;
    AddressResolver pickupSearcher;
    /**
     * Last device position from the location callback; null until the first location update, and
     * requestRide refuses a ride that has no pickup place while this is null.
     */
    public LatLng myLocation;

    public MapPlace pickupPlace = null; // current pickup point
    public MapPlace destinationPlace = null; // current destination

    public String cityName = DEFAULT_CITY;
    /**
     * Device city and area codes from the location callback, used when the pickup geocode gave no
     * city code; myAdCode keeps its previous value if the reported code does not parse as an
     * integer.
     */
    public String myCityCode = "";
    public int myAdCode = 0;

    private boolean placeListShown = false; // show search layout
    private boolean mapTouched = false; // map touched
    private boolean cameraChanging = false; // camera change started
    /**
     * Stays true until updateCenterAddress starts a lookup, so the touch-up handler, the
     * camera-finish callback and the pin timer together start at most one lookup per camera move.
     */
    private boolean cameraChanged = false; // camera change not yet handled
    /**
     * Consumed by the next onCameraChangeFinish, which then skips the reverse geocode, so the
     * title of a place chosen from the list is not overwritten by the address under the center.
     */
    private boolean programmaticMove = false; // map centered programmatically

    public int pickupAdCode = 0;
    /**
     * Ride code taken from a scanned URL and sent as driverId; requestRide clears it once a
     * request is submitted, or refused because there is no position to use.
     */
    private String qrCode = "";
    /**
     * Kind of the fare option picked in the adapter, sent as carType and used to filter the
     * closest-driver query; 0 until the user picks an option.
     */
    private int selectedOptionId = 0;

    /**
     * True while the user picks the destination by dragging the map under the pin; in this mode
     * updateCenterPin keeps the pin visible even after a pickup exists.
     */
    private boolean selectMode = false;
    /**
     * Repeating fare refresh. At most one runs, because startFareTimer cancels the previous one
     * first. It stops on pause and after a ride is created.
     */
    private Timer fareTimer = null;
    /**
     * Polls every two seconds until the pin has been positioned; see startPinTimer.
     */
    private Timer pinTimer = null;

    /**
     * updatePickupTimeText resets this to 0 when the time is within ten minutes of now.
     */
    long scheduledTime = 0L; // pickup time of scheduled ride orders. 0 - asap


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast ties this fragment to RiderMainActivity, whose ride state, title view and
        // current ride screen are used throughout.
        mainActivity = (RiderMainActivity) getActivity();

        loadingAddressText = getResources().getString(R.string.gz);
        defaultPickupText = "";
        defaultDestinationText = "";

        pickupHint = getResources().getString(R.string.dt);
        destinationHint = getResources().getString(R.string.ds);

        // Placeholder resolvers; searchAddress swaps in a fresh one for each lookup.
        pickupSearcher = new AddressResolver(getActivity());
        destinationSearcher = new AddressResolver(getActivity());

        // The home card fragment fills a child container of this fragment; refreshLayout asks it
        // to refresh its ad on every refresh.
        homeCardFragment = new ca.ralravio.android.common.AdsFirstPageFragment();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.bq, homeCardFragment);
        transaction.commit();
    }

    /**
     * The camera target is the point the center pin marks, so this is the location that gets
     * reverse-geocoded into the address fields.
     */
    private LatLng getMapCenter() {
        CameraPosition cameraPosition = aMap.getCameraPosition();
        return cameraPosition.target;
    }

    /**
     * Clears both places and the route and keeps the camera on the old pickup spot.
     * refreshLayout(false) runs after the places are removed. If the saved ride is still waiting
     * for a driver, refreshLayout rebuilds both places from that ride, and in that case the map
     * below is not cleared.
     */
    private void reset() {
        destinationText.setText(defaultDestinationText);
        // the pickup point stays where it is
        LatLng pickupPosition = pickupPlace == null ? null : pickupPlace.position;
        removePlace(true);
        removePlace(false);
        refreshLayout(false);
        if (pickupPosition != null) {
            moveCameraTo(pickupPosition);
        }
        DriveRouteOverlay overlay = routeOverlay;
        if (overlay != null) {
            overlay.clear();
            routeOverlay = null;
        }
        // aMap.clear removes every overlay, so the location marker is recreated at its last
        // position afterwards.
        if (pickupPlace == null && destinationPlace == null) {
            Marker marker = myLocationMarker;
            if (marker != null) {
                LatLng position = marker.getPosition();
                aMap.clear();
                myLocationMarker = LocationTracker.createBluePoint(aMap, position, getContext());
            }
        }
    }

    /**
     * Expects the scanned text to be JSON for CrossCityQrCode. Its code and type go into the
     * stored cross-city request, and then the web page for that order opens. A parse failure is
     * logged and no page opens, which leaves the stored request as clearCrossCity emptied it in
     * startScan.
     */
    private void handleCrossCityQrCode(String content) {
        RideRequest request = RideRequest.loadCcrRequest();
        try {
            CrossCityQrCode qrCode = Analytics.JSON.fromJson(content, CrossCityQrCode.class);
            request.srsCity = qrCode.code;
            request.rideType = qrCode.type;
            request.saveCcr();
            LOG.trace("CrossCityQrCode: " + qrCode.toString());
        } catch (Exception ex) {
            LOG.error("", ex);
            return;
        }
        CordovaWebViewActivity.push(getActivity(), "rider_ccr_order");
    }

    /**
     * Type 0 is the normal ride from the call button and needs both places. Type 1 comes from a
     * scanned ride code and may have neither place, in which case the device location becomes the
     * pickup. The request is saved locally, the waiting view replaces the order panel, and
     * submitRide sends it.
     */
    private void requestRide(int type) {
        User account = User.getInstanceOrLogin(mainActivity);
        // An empty uid means no signed-in account, so no request is made.
        if (account.uid.isEmpty()) {
            return;
        }
        if (type == 0) {
            // a normal ride needs both pickup and destination
            if (pickupPlace == null || destinationPlace == null) {
                return;
            }
        }
        // without a pickup, a device location is needed for the coordinates
        if (pickupPlace == null && myLocation == null) {
            qrCode = "";
            return;
        }
        RideRequest request = new RideRequest();
        request.rideType = type;
        fillRideRequest(request, account);
        request.saveRide();

        qrCode = "";
        // Stamped with the current epoch milliseconds just before sending.
        request.time = new Date().getTime();
        showWaiting(true);
        orderPanel.setVisibility(View.GONE);
        submitRide(request);
    }

    /**
     * Places the pin image so that its bottom center sits on the camera target's screen point.
     * Example: a target at (540, 900) with a 60 by 80 pin gives x 510 and y 820. Width and height
     * are 0 before layout, so onViewCreated and the pin timer call this again later.
     */
    private void alignCenterPin() {
        if (centerPin.getVisibility() == View.VISIBLE && mapView != null) {
            LatLng latLng = aMap.getCameraPosition().target;
            Point screenPosition = aMap.getProjection().toScreenLocation(latLng);

            // Integer division: a 61 pixel wide pin is shifted left by 30.
            centerPin.setX(screenPosition.x - centerPin.getWidth() / 2);
            centerPin.setY(screenPosition.y - centerPin.getHeight());
            centerPin.setVisibility(View.VISIBLE);
            LOG.trace("point: " + screenPosition + ". w: " + mapView.getWidth() + ", h: " + mapView.getHeight() + ". x: " + centerPin.getX() + ", h: " + centerPin.getHeight());
        }
    }

    /**
     * With both places set, the pin is hidden and nothing else changes. With only a pickup it
     * takes the destination icon, and with neither it takes the pickup icon. It is made visible
     * only in select mode or when there is no pickup; otherwise its visibility is left as it was.
     */
    private void updateCenterPin() {
        if (pickupPlace != null) {
            if (destinationPlace != null) {
                centerPin.setVisibility(View.GONE);
                return;
            }
            setPinIcon(false);
        } else {
            setPinIcon(true);
        }
        if (selectMode || pickupPlace == null) {
            centerPin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Select mode swaps the header, the locate button and the scan button for the selection view
     * and the confirm button; confirmSelection turns it off again.
     */
    private void setSelectMode(boolean searchMode) {
        selectMode = searchMode;

        selectModeView.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        mainHeaderView.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        locateButton.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        scanButton.setVisibility(searchMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Flags the move as programmatic so onCameraChangeFinish skips the reverse geocode for it.
     * updateMyLocation, moveToMyLocation and onMapLoaded animate the camera directly, so their
     * moves can start a lookup.
     */
    private void moveCameraTo(LatLng latLng) {
        programmaticMove = true;
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    /**
     * Cancels the locally saved current ride on the server. Only a successful response marks it
     * cancelled locally and refreshes the activity and the layout. On a failed call or an
     * unsuccessful response, a toast is shown and the local ride stays unchanged.
     */
    private void cancelRide() {
        final RideRequest ride = RideRequest.loadRideRequest();

        LOG.trace("cancel ride: " + ride.toString());

        ApiClient.enqueueCall(getActivity()
                , ApiClient.service.cancelRideByRider(ride.requestId)
                , new ApiCallback<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        ToastUtil.showResToast(getActivity(), R.string.ox, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onResponse(Call<String> call, ApiResponse<String> response) {
                        if (!response.isSuccessful()) {
                            ToastUtil.showResToast(getActivity(), R.string.ox, Toast.LENGTH_SHORT);
                            return;
                        }
                        markCancelled(ride);
                        mainActivity.refreshRideState();
                        refresh();
                    }
                });
    }

    /**
     * Hides the waiting view and stores the ride with the rider-cancelled status. The scheduled
     * ride store is updated only if it already holds a ride with this id, so a ride it does not
     * hold is not added.
     */
    private void markCancelled(RideRequest ride) {
        showWaiting(false);
        ride.status = 40; // canceled by rider
        ride.saveRide();

        if (EventPoster.containsRide(ride.requestId)) {
            EventPoster.saveRide(ride);
        }
    }

    /**
     * The scheduled ride goes into the EventPoster store and the current ride slot is overwritten
     * with a new empty RideRequest, so the slot no longer holds the scheduled ride; reset then
     * clears the map for a new booking.
     */
    private void onScheduledRideCreated(RideRequest ride) {
        ToastUtil.showResToast(getActivity(), R.string.br, Toast.LENGTH_SHORT);

        EventPoster.saveRide(ride);

        new RideRequest().saveRide();

        reset();
    }

    /**
     * Fits the camera to both place markers and every polyline point of the last route; the
     * location marker is skipped even if a place uses it. Bottom padding clears the panel that
     * covers the map: the order panel's height plus 50 when it is visible, otherwise the waiting
     * view's. For example, a 400 pixel order panel gives paddings of 120, 120, 180 and 450 pixels.
     */
    public void zoomToRoute() {
        ArrayList<Marker> markers = new ArrayList<Marker>();
        if (pickupPlace != null && pickupPlace.getMarker() != null) {
            markers.add(pickupPlace.getMarker());
        }
        if (destinationPlace != null && destinationPlace.getMarker() != null) {
            markers.add(destinationPlace.getMarker());
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            if (marker == myLocationMarker) {
                continue;
            }
            builder.include(marker.getPosition());
        }

        // overview route
        DrivePath path = drivePath;
        if (path != null) {
            for (DriveStep step : path.getSteps()) {
                for (LatLonPoint point : step.getPolyline()) {
                    builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                }
            }
        }

        LatLngBounds bounds = builder.build();
        int bottomPadding = waitingView.getHeight() + 50;
        if (orderPanel.getVisibility() == View.VISIBLE) {
            bottomPadding = orderPanel.getHeight() + 50;
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, 120, 120, 180, bottomPadding));
        LOG.trace("moved camera");
    }

    /**
     * time is in seconds. The formatted duration becomes the pickup marker's title, which
     * getInfoWindow shows for pickup markers. Above 1800 seconds a fixed text replaces the
     * duration, and a fixed suffix is always appended. Example: 600 uses formatDurationShort's
     * text, while 3602, passed when no driver is found, takes the fixed text.
     */
    private void showPickupTime(long time) {
        MapPlace place = pickupPlace;
        if (place == null || place.getMarker() == null) {
            return;
        }
        String pickUpString = AppUtils2.formatDurationShort((int) time, getActivity());

        if (time > 1800L) {
            // more than 30 minutes
            pickUpString = getResources().getString(R.string.hl);
        }
        pickUpString = pickUpString + "后出发";
        LOG.trace("pickup time: " + pickUpString);

        pickupPlace.getMarker().setTitle(pickUpString);
        pickupPlace.getMarker().showInfoWindow();
    }

    /**
     * Runs on a timer thread every 2000 ms, first after 2000 ms, and posts the view work to the
     * main looper. It cancels itself once the pin's x exceeds 50 pixels. Until then, each tick
     * realigns the pin and retries the center address lookup.
     */
    private void startPinTimer() {
        pinTimer = new Timer();
        pinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read from the timer thread, not the main thread.
                if (centerPin.getX() > 50.0F) {
                    pinTimer.cancel();
                    return;
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        alignCenterPin();
                        updateCenterAddress();
                    }
                });
            }
        }, 2000L, 2000L);
    }

    /**
     * Example: a URL ending in /r/ABC123 gives ABC123. String.split drops trailing empty strings,
     * so a URL with a trailing slash yields the segment before that slash. The ride request is
     * posted to the panel's queue instead of being run inside the scan callback.
     */
    private void handleQrUrl(String url) {
        // the ride code is the last path segment
        String[] parts = url.split("/");
        if (parts.length > 0) {
            qrCode = parts[parts.length - 1];
        }
        orderPanel.post(new Runnable() {
            @Override
            public void run() {
                requestRide(1);
            }
        });
    }

    /**
     * A time more than ten minutes (600000 ms) ahead is shown formatted. Anything nearer,
     * including 0 for an immediate ride, resets scheduledTime to 0 and shows the default text.
     * refreshScheduledRide runs this on every refresh while no ride is active, so a chosen time
     * that has come within ten minutes turns into an immediate ride.
     */
    private void updatePickupTimeText() {
        if (scheduledTime - (new Date().getTime()) > 600000L) {
            String pickUpString = DateFormats.PICKUP_TIME.format(new Date(scheduledTime));
            pickupTimeText.setText(pickUpString);
        } else {
            scheduledTime = 0L;
            pickupTimeText.setText(R.string.md);
        }
    }

    /**
     * Sends the request. Specific HTTP codes from 460 to 480 map to their own messages, and 460
     * and 461 also reset the chosen places. Every failure hides the waiting view and reports to
     * the application through notifyRideRequestFailed; only a transport failure also refreshes the
     * layout. On success, the server's copy is saved as the current ride, fare polling stops and
     * the activity rereads the ride state.
     */
    private void submitRide(RideRequest request) {
        PushDispatcher.sendCommand(getActivity(), 1);
        ApiClient.enqueueCall(getActivity()
                , ApiClient.service.createRideRequest(request)
                , new ApiCallback<RideRequest>() {
                    @Override
                    public void onResponse(Call<RideRequest> call, ApiResponse<RideRequest> response) {
                        if (!response.isSuccessful()) {
                            if (response.code() == 472) {
                                ToastUtil.showResToast(getActivity(), R.string.p7, Toast.LENGTH_SHORT);
                            } else if (response.code() == 471) {
                                ToastUtil.showResToast(getActivity(), R.string.p8, Toast.LENGTH_SHORT);
                            } else if (response.code() == 473) {
                                ToastUtil.showResToast(getActivity(), R.string.o0, Toast.LENGTH_SHORT);
                            } else if (response.code() == 475) {
                                ToastUtil.showResToast(getActivity(), R.string.pj, Toast.LENGTH_SHORT);
                            } else if (response.code() == 480) {
                                ToastUtil.showResToast(getActivity(), R.string.cr, Toast.LENGTH_SHORT);
                            } else if (response.code() == 460) {
                                ToastUtil.showResToast(getActivity(), R.string.jz, Toast.LENGTH_SHORT);
                                reset();
                            } else if (response.code() == 461) {
                                ToastUtil.showResToast(getActivity(), R.string.k5, Toast.LENGTH_SHORT);
                                reset();
                            } else {
                                ToastUtil.showResToast(getActivity(), R.string.p6, Toast.LENGTH_SHORT);
                            }
                            showWaiting(false);
                            notifyRideRequestFailed();
                            return;
                        }
                        RideRequest created = response.body();
                        created.saveRide();

                        LOG.trace("created a new ride request: " + created);

                        stopFareTimer();

                        mainActivity.refreshRideState();

                        if (created.hasPickupTime()) {
                            onScheduledRideCreated(created);
                        }
                    }

                    @Override
                    public void onFailure(Call<RideRequest> call, Throwable t) {
                        ToastUtil.showResToast(getActivity(), R.string.p6, Toast.LENGTH_SHORT);
                        showWaiting(false);
                        notifyRideRequestFailed();
                        refresh();
                    }
                });
    }

    /**
     * Looks up the address under the pin only after the camera has stopped following a change, and
     * only while the pin is visible and no waiting view is shown. The lookup targets the pickup
     * while none exists, and the destination otherwise. Clearing cameraChanged afterwards lets
     * several callers invoke this without repeating the lookup.
     */
    private void updateCenterAddress() {
        if (!cameraChanging && cameraChanged) {
            if (centerPin.getVisibility() != View.VISIBLE) {
                return;
            }
            if (waitingView.getVisibility() == View.VISIBLE) {
                return;
            }
            searchAddress(getMapCenter(), pickupPlace == null);
            cameraChanged = false;
        }
    }

    /**
     * Shows the loading text in the target field and starts a reverse geocode on a new resolver;
     * the result comes back through onAddressResolved.
     */
    private void searchAddress(LatLng latLng, boolean isPickup) {
        // the search tag tells the callback whether the result is for the pickup
        if (isPickup) {
            pickupText.setText(loadingAddressText);
            pickupSearcher.callback = null;
            AddressResolver searcher = new AddressResolver(getActivity());
            pickupSearcher = searcher;
            searcher.callback = this;
            // The tag is "true" or "false", and onAddressResolved compares against these exact
            // strings.
            searcher.reverseGeocode(latLng, String.valueOf(isPickup));
        } else {
            destinationText.setText(loadingAddressText);
            destinationSearcher.callback = null;
            AddressResolver searcher = new AddressResolver(getActivity());
            destinationSearcher = searcher;
            searcher.callback = this;
            searcher.reverseGeocode(latLng, String.valueOf(isPickup));
        }
    }

    /**
     * Fetches fares at once (delay 0) and then every 20 seconds, on the main thread. It is started
     * after a route is found and when the pickup time switches between immediate and scheduled,
     * because fillRideRequest includes that time in the fare query.
     */
    public void startFareTimer() {
        stopFareTimer();
        fareTimer = new Timer();
        fareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadFareOptions();
                    }
                });
            }
        }, 0L, CARD_DIALOG_SEARCH_DELAY);
    }

    /**
     * Builds a request from screen state; both fare queries and ride submission use it. The pickup
     * city prefers the geocoded pickup codes over the device's, and the pickup position prefers
     * the pickup place over the device location. A missing destination reuses the pickup
     * coordinates. Estimates come from fields set by onDriveRouteSearched and estimateDriverRoute,
     * which keep their last values until those methods replace them.
     */
    private void fillRideRequest(RideRequest request, User account) {
        String cityCode = pickupCityCode;
        if (cityCode != null && !cityCode.isEmpty()) {
            request.srsCity = pickupCityCode;
            request.srsCity2 = pickupAdCode;
        } else {
            request.srsCity = myCityCode;
            request.srsCity2 = myAdCode;
        }
        // addresses
        request.srsPlace = pickupText.getText().toString();
        MapPlace pickup = pickupPlace;
        if (pickup == null) {
            request.srsLat = myLocation.latitude;
            request.srsLng = myLocation.longitude;
        } else {
            request.srsLat = pickup.position.latitude;
            request.srsLng = pickupPlace.position.longitude;
        }
        // As set in this class, scheduledTime is either 0 or epoch milliseconds, so the 300000
        // threshold only separates an immediate ride from a scheduled one.
        request.srsTime = 0L;
        long time = scheduledTime;
        if (time > 300000L) {
            request.srsTime = time;
        }

        request.srePlace = destinationText.getText().toString();
        // Ride type 1, the scanned-code ride, sends a fixed placeholder instead of the destination
        // text.
        if (request.rideType.intValue() == 1) {
            request.srePlace = "待定";
        }

        MapPlace destination = destinationPlace;
        if (destination == null) {
            request.sreLat = request.srsLat;
            request.sreLng = request.srsLng;
        } else {
            request.sreLat = destination.position.latitude;
            request.sreLng = destinationPlace.position.longitude;
        }
        request.carType = selectedOptionId;
        // Empty for a normal ride; holds the scanned ride code for type 1.
        request.driverId = qrCode;

        request.eDist = estimatedDistance;
        request.eTime = estimatedDuration;
        request.ePrice = estimatedPrice;
        request.epDist = pickupDistance;
        request.epTime = pickupDuration;

        request.passengerId = account.uid;
        request.passengerNumber = account.number;
        request.passengerSid = account.sid;
    }

    /**
     * For a scheduled ride still in status 1, shows a dialog; its first button only closes it and
     * its second cancels the ride. The ride is saved as the current ride before cancelRide runs,
     * because cancelRide loads the current ride to get the id. Any other ride saves the request
     * store and opens the activity's current ride screen.
     */
    private void onCurrentRideClicked() {
        final RideRequest scheduled = EventPoster.findNextRide();
        // still looking for a driver
        if (scheduled.hasPickupTime()
                && scheduled.status.intValue() == 1) {
            AppUtils2.showTwoChoiceDialog(getActivity(), R.string.gb,
                    R.string.br, R.string.gl, R.string.cg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scheduled.saveRide();
                    cancelRide();
                }
            });
            return;
        }
        RideRequest.saveRequests(true);
        this.mainActivity.showCurrentRide();
    }

    /**
     * Creates the blue location marker on the first location update and moves it on later ones.
     * While the saved ride waits for a driver, the pin is hidden and the camera stays put.
     * Otherwise the camera animates to the position and the pin is realigned.
     */
    private void updateMyLocation(LatLng position) {
        if (position == null) {
            return;
        }
        Marker marker = myLocationMarker;
        if (marker == null) {
            myLocationMarker = LocationTracker.createBluePoint(aMap, position, getContext());
        } else {
            marker.setPosition(position);
        }
        if (RideRequest.loadRideRequest().status.intValue() == 1) {
            centerPin.setVisibility(View.INVISIBLE);
            return;
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, LocationTracker.zoomLevel));
        alignCenterPin();
    }

    private void onFareOptionsLoaded(RideRequest request) {
        showFareOptions(request);
    }

    /**
     * Empties the stored cross-city request's city and sets its type to 0, so a scan does not
     * start with a city left over from an earlier scan.
     */
    private void clearCrossCity() {
        RideRequest request = RideRequest.loadCcrRequest();
        request.srsCity = "";
        request.rideType = 0;
        request.saveCcr();
    }

    /**
     * A null request means the fare call failed or no user is signed in; only the second case
     * shows a message, and tapping it opens login. A request with an empty price list shows a
     * message and disables the call button. loadFareOptions calls setFareLoaded(true) before this,
     * so the disable wins.
     */
    private void showFareOptions(RideRequest request) {
        fareOptionAdapter.setData(request);
        fareMessageText.setVisibility(View.GONE);
        if (request != null) {
            if (request.prices.isEmpty()) {
                fareMessageText.setVisibility(View.VISIBLE);
                fareMessageText.setText(R.string.j4);
                callButton.setEnabled(false);
                return;
            }
        } else {
            if (User.getInstance().uid.isEmpty()) {
                fareMessageText.setText(R.string.n7);
                fareMessageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callback of searchRoute. Without a route, the straight-line distance between the places and
     * estimateDuration stand in. With a route, the route is drawn and its duration is scaled to
     * 90%, so 1000 s becomes 900 s. The estimates are set on the loaded ride request and on the
     * fields used by fillRideRequest, fare refresh starts, and the camera fits the route.
     */
    public void onDriveRouteSearched(DrivePath path, DriveRouteResult result) {
        double distance;
        long duration;
        if (path == null) {
            // no route: fall back to the straight line distance
            MapPlace pickup = pickupPlace;
            if (pickup == null) {
                return;
            }
            MapPlace destination = destinationPlace;
            if (destination == null) {
                return;
            }
            LatLng from = pickup.position;
            LatLng to = destination.position;
            if (from == null || to == null) {
                return;
            }
            distance = AMapUtils.calculateLineDistance(from, to);
            duration = estimateDuration(distance);
        } else {
            routeOverlay = new DriveRouteOverlay(
                    mainActivity,
                    aMap,
                    path,
                    result.getStartPos(),
                    result.getTargetPos(), null);
            routeOverlay.setVisible(false);
            routeOverlay.clear();
            routeOverlay.show();
            distance = path.getDistance();
            double pathDuration = path.getDuration();
            duration = Double.valueOf(pathDuration * 0.9).longValue();
        }

        RideRequest request = RideRequest.loadRideRequest();
        String cityCode = pickupCityCode;
        if (cityCode != null && !cityCode.isEmpty()) {
            request.srsCity = pickupCityCode;
        } else {
            request.srsCity = myCityCode;
        }
        request.eDist = distance;
        int seconds = (int) duration;
        request.eTime = seconds;
        // Price is what computeRrDistN(false) returns for the request after eDist and eTime are
        // set on it.
        Double price = request.ePrice = request.computeRrDistN(false);

        this.estimatedDistance = distance;
        this.estimatedDuration = seconds;
        this.estimatedPrice = price;

        startFareTimer();
        // drivePath is set before zoomToRoute so the bounds include the new polyline; it is null
        // when no route was found.
        drivePath = path;
        zoomToRoute();
    }

    /**
     * Does nothing if that place already exists, so repeated calls keep the first position. The
     * marker may be null; it is passed to setMarker together with the current text of the matching
     * field.
     */
    private void createPlace(boolean isPickup, LatLng latLng, Marker marker) {
        if (isPickup) {
            if (this.pickupPlace == null) {
                pickupPlace = new MapPlace(getActivity());
                this.pickupPlace.init(true, latLng);
                pickupPlace.addTo(aMap);
                pickupPlace.setMarker(marker, pickupText.getText().toString());
            }
            return;
        }
        if (destinationPlace == null) {
            destinationPlace = new MapPlace(getActivity());
            destinationPlace.init(false, latLng);
            destinationPlace.addTo(aMap);
            destinationPlace.setMarker(marker, destinationText.getText().toString());
        }
    }

    /**
     * Only moves the camera and creates no pickup place. Because moveCameraTo suppresses the
     * reverse geocode, the address already shown is kept.
     */
    private void moveToPickup(LatLng latLng) {
        moveCameraTo(latLng);
    }

    /**
     * Needs a pickup position and a signed-in user. The server returns the closest driver for the
     * selected option. A latitude within 0.1 of zero is read as no driver and shows the long-wait
     * text. Otherwise, a driving route from the pickup to the driver gives the time.
     */
    private void estimatePickupTime() {
        MapPlace place = pickupPlace;
        if (place != null && place.position != null) {
            if (User.getInstance().uid.isEmpty()) {
                return;
            }
            final TimedLocation location = new TimedLocation();
            location.longitude = pickupPlace.position.longitude;
            location.latitude = pickupPlace.position.latitude;
            location.timestamp = new Date().getTime();
            ApiClient.enqueueCall(getActivity(),
                    ApiClient.service.getClosestDrivers(location, selectedOptionId),
                    new ApiCallback<TimedLocation>() {
                        @Override
                        public void onResponse(Call<TimedLocation> call, ApiResponse<TimedLocation> response) {
                            if (!response.isSuccessful()) {
                                return;
                            }
                            TimedLocation driver = response.body();
                            if (driver.latitude < 0.1 && driver.latitude > -0.1) {
                                LOG.trace("no driver available. 1800s");
                                showPickupTime(3602L);
                                return;
                            }
                            estimateDriverRoute(location, driver);
                        }

                        @Override
                        public void onFailure(Call<TimedLocation> call, Throwable t) {
                        }
                    });
        }
    }

    /**
     * Adds the pickup or destination to place history. Title and subtitle come from the
     * AddressInfo tag that a geocode or list pick set on the field. If the subtitle is still the
     * loading text, the visible field text is used instead. Nothing is saved while that text is
     * loading as well.
     */
    private void saveToHistory(boolean isPickerDirection) {

        MapPlace place = null;
        if (isPickerDirection) {
            place = this.pickupPlace;
        } else {
            place = this.destinationPlace;
        }

        if (place == null) {
            return;
        }

        PlaceListItem item = new PlaceListItem(place);
        item.type = 1;
        AddressInfo tag = null;

        if (isPickerDirection) {
            tag = (AddressInfo) pickupText.getTag();
        } else {
            tag = (AddressInfo) destinationText.getTag();
        }

        if (tag != null) {
            item.title = tag.title;
            item.subtitle = tag.address;
        }

        // still searching: take what the input shows
        if (item.subtitle.equals(loadingAddressText)) {
            String txt = isPickerDirection ? pickupText.getText().toString() : destinationText.getText().toString();
            if (txt.equals(loadingAddressText)) {
                return;
            }
            item.subtitle = txt;
        }

        addToHistory(item);
    }

    /**
     * An entry with the same non-empty title is removed, and the new item is added in its place.
     * The return right after the removal ends the loop, so iteration never continues over the
     * changed list. An item with an empty title never matches and is appended.
     */
    public void addToHistory(PlaceListItem item) {
        PlaceHistory history = PlaceHistory.getInstance();
        item.type = 1;
        for (PlaceListItem existing : history.entries) {
            if (!existing.title.isEmpty() && existing.title.equals(item.title)) {
                history.entries.remove(existing);
                history.addEntry(item);
                history.save();
                return;
            }
        }
        history.addEntry(item);
        history.save();
        LOG.trace("addItemToHistory: size: " + history.entries.size() + ". " + item.toString());
    }

    /**
     * Takes the clicked item's marker as the selection and applies it at once.
     */
    @Override
    public void onItemClick(PlaceListItem placeItem) {
        LOG.trace("item clicked: " + placeItem.toString());
        this.selectedMarker = placeItem.markerWrapper.getMarker();
        applySelectedPlace();
    }

    /**
     * cityOnly on the place list decides whether the pickup or the destination is being chosen.
     * With the list shown, the selected marker supplies the position and a title, which falls back
     * to the snippet when missing. Without the list, as in a select-mode confirm, the map center
     * is used with no marker. A pickup only moves the camera. A destination first ensures a pickup
     * at the current center, then creates the destination. Both places are then written to
     * history.
     */
    private void applySelectedPlace() {
        boolean isPickerDirection = this.placeListLayout.cityOnly;
        LatLng newCenterPos = getMapCenter();
        LOG.trace("isPickup: " + isPickerDirection);

        Marker marker;
        if (this.placeListShown) {
            marker = this.selectedMarker;
            if (marker == null) {
                LOG.trace("no selectedMarker");
                return;
            }
            newCenterPos = marker.getPosition();
            String title = marker.getTitle();
            String snippet = marker.getSnippet();
            if (title == null || title.isEmpty()) {
                title = snippet;
            }
            AddressInfo addressItem = new AddressInfo(title, snippet);

            if (isPickerDirection) {
                pickupText.setText(title);
                pickupText.setTag(addressItem);
            } else {
                destinationText.setText(title);
                destinationText.setTag(addressItem);
            }
            hidePlaceList();
        } else {
            marker = null;
        }

        if (isPickerDirection) {
            moveToPickup(newCenterPos);
        } else {
            createPlace(true, getMapCenter(), null);
            createPlace(false, newCenterPos, marker);
        }
        refresh();
        saveToHistory(true);
        saveToHistory(false);
    }

    /**
     * The closest-driver query filters by the selected option, so the pickup time is estimated
     * again for the new one.
     */
    @Override
    public void onItemSelected(PlaceSettings option) {
        selectedOptionId = option.kind;
        estimatePickupTime();
    }

    /**
     * The cast truncates the distance to whole meters before multiplying. Example: 12000.7 m gives
     * 12000 * 3600 / 30000 = 1440 s. 500 m gives 60 s, which is raised to 180.
     */
    long estimateDuration(double distance) {
        // about 30 km per hour, at least 3 minutes
        long out = (long) distance * 3600L / 30000L;
        if (out < 180L) {
            out = 180L;
        }
        return out;
    }

    /**
     * Cancels only after the user confirms the dialog.
     */
    private void confirmCancelRide() {
        AppUtils2.showConfirmWithMessage(getActivity(), R.string.cl,
                R.string.ql, R.string.j3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelRide();
            }
        });
    }

    /**
     * Rebuilds the screen from saved state. It first clears an unanswered ride, then updates the
     * pin and the scheduled ride view, and then branches on the current ride. A ride waiting for a
     * driver shows the waiting view; if the places are gone, it rebuilds them from the ride's
     * saved coordinates and texts and searches the route. With both places and showOrderPanel, the
     * order panel opens in loading state and a route search starts. Otherwise the panel is hidden
     * and empty fields get their defaults.
     */
    private void refreshLayout(boolean showOrderPanel) {
        // Runs first so that a ride left unanswered is marked cancelled before its status is read
        // below.
        cancelUnansweredRide();
        updateCenterPin();
        refreshScheduledRide();
        serviceEntryView.setVisibility(View.VISIBLE);
        homeCardFragment.refreshAd();
        RideRequest ride = RideRequest.loadRideRequest();
        if (ride.status.intValue() == 1) {
            // waiting for a driver
            showWaiting(true);
            orderPanel.setVisibility(View.GONE);
            serviceEntryView.setVisibility(View.GONE);
            if (pickupPlace != null && destinationPlace != null) {
                return;
            }
            createPlace(true,
                    new LatLng(ride.srsLat.doubleValue(), ride.srsLng.doubleValue()), null);
            createPlace(false,
                    new LatLng(ride.sreLat.doubleValue(), ride.sreLng.doubleValue()), null);
            pickupText.setText(ride.srsPlace);
            destinationText.setText(ride.srePlace);
            searchRoute();
            return;
        }
        showWaiting(false);
        if (pickupPlace != null && destinationPlace != null) {
            String pickup = pickupText.getText().toString();
            // A field still showing the loading or default text gets the input hint instead.
            if (loadingAddressText.equals(pickup) || defaultPickupText.equals(pickup)) {
                pickupText.setText(pickupHint);
            }
            String destination = destinationText.getText().toString();
            if (loadingAddressText.equals(destination) || defaultPickupText.equals(destination)) {
                destinationText.setText(destinationHint);
            }
            if (!showOrderPanel) {
                return;
            }
            orderPanel.setVisibility(View.VISIBLE);
            serviceEntryView.setVisibility(View.GONE);
            setFareLoaded(false);
            searchRoute();
            return;
        }
        orderPanel.setVisibility(View.GONE);
        if (pickupPlace == null
                && pickupText.getText().toString().isEmpty()) {
            pickupText.setText(defaultPickupText);
        }
        if (destinationPlace == null
                && destinationText.getText().toString().isEmpty()) {
            destinationText.setText(defaultDestinationText);
        }
    }

    /**
     * Shows the current ride entry only when the next stored scheduled ride has status 10 or 1. If
     * that ride belongs to another passenger, the store is overwritten with an empty one and the
     * ride is treated as status 0. With no active ride, the pickup time text is checked again.
     */
    private void refreshScheduledRide() {
        ImageViewCompat.setImageTintList(pickupTimeIcon,
                ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.cy)));
        pickupTimeText.setTextColor(getResources().getColor(R.color.cy));
        RideRequest scheduled = EventPoster.findNextRide();
        LOG.trace("scheduled ride:" + scheduled.requestId
                + ", status: " + scheduled.status);
        String userId = User.getInstance().uid;
        if (!scheduled.passengerId.equals(userId)) {
            new EventPoster().save();
            scheduled.status = 0;
        }
        if (scheduled.status.intValue() != 10
                && scheduled.status.intValue() != 1) {
            currentRideView.setVisibility(View.GONE);
            updatePickupTimeText();
            return;
        }
        currentRideView.setVisibility(View.VISIBLE);
    }

    private void confirmSelection() {
        setSelectMode(false);
        applySelectedPlace();
    }

    private void setPinIcon(boolean isPickup) {
        if (isPickup) {
            centerPin.setImageResource(R.drawable.hw);
        } else {
            centerPin.setImageResource(R.drawable.hu);
        }
    }

    /**
     * lastRidNoResponse is a stored ride id for a ride no driver answered. If it matches the
     * current ride, that ride is marked cancelled. Either way, a non-empty id is cleared and
     * saved, so each id is handled once.
     */
    private void cancelUnansweredRide() {
        RideRequest ride = RideRequest.loadRideRequest();
        LocalSettings preferences = LocalSettings.load();
        String lastRideId = preferences.lastRidNoResponse;
        if (lastRideId != null && !lastRideId.isEmpty()) {
            if (preferences.lastRidNoResponse.equals(ride.requestId)) {
                markCancelled(ride);
                LOG.trace("no driver available, cancel ride");
            }
            preferences.lastRidNoResponse = "";
            preferences.save();
            return;
        }
        LOG.trace("lastRidNoResponse null");
    }

    /**
     * Does nothing before the first location update, since there is no marker yet.
     */
    private void moveToMyLocation() {
        Marker marker = myLocationMarker;
        if (marker == null) {
            return;
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                LocationTracker.zoomLevel));
        alignCenterPin();
    }

    /**
     * Launches the scanner with the album hidden, a blank title and the given color. Result code 0
     * counts as success. Text containing an https address is a ride code link; anything else is
     * read as cross-city JSON.
     */
    private void startScan() {
        clearCrossCity();
        ScanConfig config = new ScanConfig.Builder()
                .setShowAlbum(false).setTitle(" ")
                .setColor("#00ACF1").build();
        com.google.zxing.client.android.O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000(getActivity(),
                config, new ScanResultListener() {
            @Override
            public void onScanResult(int resultCode, Intent data) {
                if (resultCode == 0) {
                    String result = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                    LOG.trace("scanned: " + result);
                    if (result.contains("https://")) {
                        handleQrUrl(result);
                        return;
                    }
                    handleCrossCityQrCode(result);
                }
            }
        });
    }

    /**
     * Does nothing when no timer runs; clearing the field lets later calls see that it has
     * stopped.
     */
    private void stopFareTimer() {
        Timer timer = fareTimer;
        if (timer == null) {
            return;
        }
        timer.cancel();
        fareTimer = null;
    }

    private void showWaiting(boolean waiting) {
        waitingView.setVisibility(waiting ? View.VISIBLE : View.GONE);
        scanButton.setVisibility(waiting ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing when both places are already set. Opening the destination list without a pickup
     * first fixes the pickup at the map center. The pin is hidden while the list covers the map.
     */
    private void showPlaceList(boolean isPickup) {
        MapPlace pickup = pickupPlace;
        if (pickup != null && destinationPlace != null) {
            return;
        }
        if (!isPickup && pickup == null) {
            createPlace(true, getMapCenter(), null);
        }
        placeListShown = true;
        placeListLayout.show(isPickup, cityName);
        centerPin.setVisibility(View.GONE);
        LOG.trace("show search view: " + isPickup);
    }

    /**
     * Routes from the pickup to the driver, using the straight-line distance and estimateDuration
     * when no route is found. Unlike the ride route, the duration is not scaled. The results are
     * kept for fillRideRequest's epDist and epTime and shown on the pickup marker.
     */
    private void estimateDriverRoute(TimedLocation pickup, TimedLocation driver) {
        final LatLng from = new LatLng(pickup.latitude.doubleValue(), pickup.longitude.doubleValue());
        final LatLng to = new LatLng(driver.latitude.doubleValue(), driver.longitude.doubleValue());
        new DriveRouteSearcher(mainActivity, new DriveRouteSearcher.RouteCallback() {
            @Override
            public void onRouteFound(DrivePath path, DriveRouteResult result) {
                double distance;
                long duration;
                if (path == null) {
                    distance = AMapUtils.calculateLineDistance(from, to);
                    duration = estimateDuration(distance);
                } else {
                    distance = path.getDistance();
                    duration = path.getDuration();
                }
                pickupDistance = (int) distance;
                pickupDuration = (int) duration;
                LOG.trace("estimated pickup time: " + duration + ". dist: " + distance);
                showPickupTime(duration);
            }
        }).searchRoute(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    public static RiderMainFragment newInstance(String firstParam, String secondParam) {
        return new RiderMainFragment();
    }

    /**
     * The loading state shows the spinner and disables the call button until the fares arrive.
     */
    private void setFareLoaded(boolean loaded) {
        loadingProgress.setVisibility(loaded ? View.GONE : View.VISIBLE);
        callButton.setEnabled(loaded);
    }

    /**
     * The picker allows times from ten minutes (600000 ms) to 60 hours (216000000 ms) from now and
     * starts at scheduledTime. Fares are refetched only when the choice switches between immediate
     * and scheduled: going from 0 to a time, or from a time to 0, restarts the timer, while
     * changing one time to another does not.
     */
    private void pickScheduledTime() {
        long now = new Date().getTime();
        new DateRangePickerDialog(getActivity()).show(new Date(scheduledTime),
                new Date(600000L + now), new Date(now + 216000000L),
                new DateRangePickerDialog.DateSelectionListener() {
            @Override
            public void onConfirm(Date date) {
                long previous = scheduledTime;
                scheduledTime = date.getTime();
                // A time already in the past becomes an immediate ride.
                if (scheduledTime < new Date().getTime()) {
                    scheduledTime = 0L;
                }
                updatePickupTimeText();
                // switching between asap and scheduled changes the fares
                if (previous == 0L && scheduledTime != 0L
                        || previous != 0L && scheduledTime == 0L) {
                    startFareTimer();
                }
            }

            @Override
            public void onClear() {
                long previous = scheduledTime;
                scheduledTime = 0L;
                updatePickupTimeText();
                if (previous != 0L) {
                    startFareTimer();
                }
            }
        });
    }

    /**
     * Removes the place's marker from the map and forgets the place; a place that is not set is
     * ignored.
     */
    public void removePlace(boolean isPickup) {
        if (isPickup) {
            MapPlace place = pickupPlace;
            if (place != null) {
                place.remove();
                pickupPlace = null;
            }
        } else {
            MapPlace place = destinationPlace;
            if (place != null) {
                place.remove();
                destinationPlace = null;
            }
        }
    }

    /**
     * Runs only when both places exist. drivePath is cleared first, so a zoom before the result
     * arrives leaves out the old route. The result goes to onDriveRouteSearched.
     */
    public void searchRoute() {
        MapPlace pickup = pickupPlace;
        if (pickup != null) {
            MapPlace destination = destinationPlace;
            if (destination != null) {
                drivePath = null;
                LatLng from = pickup.position;
                LatLng to = destination.position;
                new DriveRouteSearcher(mainActivity, new DriveRouteSearcher.RouteCallback() {
                    @Override
                    public void onRouteFound(DrivePath path, DriveRouteResult result) {
                        onDriveRouteSearched(path, result);
                    }
                }).searchRoute(from.latitude, from.longitude, to.latitude, to.longitude);
            }
        }
    }

    void notifyRideRequestFailed() {
        ((ArkPartnerApplication) getActivity().getApplication()).onRideRequestFailed();
    }

    /**
     * For a pickup result, the pickup codes are reset before the new ones are read. A result
     * without a city code or with a non-numeric area code therefore leaves them empty or 0, and an
     * empty city code makes fillRideRequest use the device codes. A pickup city code also loads
     * that city's pricing. A titled item fills the field and its tag, and for the destination also
     * the selection view's title and address. Otherwise the field shows its hint and its tag is
     * removed.
     */
    @Override
    public void onAddressResolved(AddressInfo item, RegeocodeAddress address, LatLng latLng, String searchType) {
        // searchType is "true" for the pickup and "false" for the destination
        if (searchType.equals("true")) {
            pickupCityCode = "";
            pickupAdCode = 0;
            if (address != null) {
                String cityCode = address.getCityCode();
                if (cityCode != null) {
                    pickupCityCode = cityCode;
                    ca.ralravio.android.librarymain.payment.CouponPricer.loadPricing(cityCode);
                }
                try {
                    pickupAdCode = Integer.parseInt(address.getAdCode());
                } catch (Exception e) {
                }
            }
        }
        if (item != null && !item.title.isEmpty()) {
            LOG.trace("addr: " + item.title + ", type: " + searchType);
            if (searchType.equals("true")) {
                pickupText.setText(item.title);
                pickupText.setTag(item);
            } else {
                destinationText.setText(item.title);
                destinationText.setTag(item);
                destinationTitleText.setText(item.title);
                destinationAddressText.setText(item.address);
            }
            return;
        }
        if (searchType.equals("true")) {
            pickupText.setText(pickupHint);
            pickupText.setTag(null);
        } else {
            destinationText.setText(destinationHint);
            destinationText.setTag(null);
        }
        LOG.trace("failed to search address");
    }

    public void hidePlaceList() {
        placeListShown = false;
        placeListLayout.hide();
        centerPin.setVisibility(View.VISIBLE);
    }

    /**
     * Without a signed-in user, no call is made and the null path shows the login message.
     * Otherwise the server prices the current request. Each outcome ends the loading state before
     * the result is shown.
     */
    public void loadFareOptions() {
        User account = User.getInstance();
        if (account.uid.isEmpty()) {
            onFareOptionsLoaded(null);
            setFareLoaded(true);
            return;
        }
        RideRequest request = new RideRequest();
        fillRideRequest(request, account);
        ApiClient.enqueueCall(getActivity(),
                ApiClient.service.getRidePrice(request),
                new ApiCallback<RideRequest>() {
                    @Override
                    public void onFailure(Call<RideRequest> call, Throwable t) {
                        setFareLoaded(true);
                        onFareOptionsLoaded(null);
                    }

                    @Override
                    public void onResponse(Call<RideRequest> call, ApiResponse<RideRequest> response) {
                        setFareLoaded(true);
                        if (!response.isSuccessful()) {
                            onFareOptionsLoaded(null);
                            return;
                        }
                        RideRequest discount = response.body();
                        LOG.trace("route discount: " + discount);
                        onFareOptionsLoaded(discount);
                    }
                });
    }

    public void refresh() {
        refreshLayout(true);
    }

    /**
     * Closing the pickup list drops the pickup place. Closing the destination list enters select
     * mode, where the destination is picked by moving the map under the pin and confirming.
     */
    @Override
    public void onClose() {
        if (placeListLayout.cityOnly) {
            removePlace(true);
        } else {
            setSelectMode(true);
        }
        updateCenterPin();
        hidePlaceList();
    }

    /**
     * Search result markers show their place title and snippet. Pickup markers show the marker
     * title that showPickupTime sets. Other types return null.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        MapPlace place = (MapPlace) marker.getObject();
        MapPlace.Type type = place.type;
        if (type == MapPlace.Type.searchResult) {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dy, null);
            TextView titleView = (TextView) view.findViewById(com.shockwave.pdfium.R.id.title);
            TextView snippetView = (TextView) view.findViewById(R.id.vc);
            titleView.setText(place.title);
            snippetView.setText(place.snippet);
            return view;
        }
        if (type == MapPlace.Type.pickup) {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.e0, null);
            ((TextView) view.findViewById(com.shockwave.pdfium.R.id.title)).setText(marker.getTitle());
            return view;
        }
        return null;
    }

    /**
     * Marks a move in progress; the address lookup waits for onCameraChangeFinish or the touch-up.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        cameraChanged = true;
        cameraChanging = true;
        if (placeListShown) {
        }
    }

    /**
     * A programmatic move only uses up its flag. A user move looks up the center address unless
     * the place list is open or a finger is still down; in that case the touch-up does the lookup.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        cameraChanging = false;
        if (programmaticMove) {
            programmaticMove = false;
            return;
        }
        if (!placeListShown && !mapTouched) {
            updateCenterAddress();
        }
    }

    /**
     * MapView needs onCreate with the saved state before getMap; onResume, onPause and onDestroy
     * below pass on the rest of its lifecycle. The location tracker created here is started only
     * in onMapLoaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dw, container, false);
        mapView = (MapView) view.findViewById(R.id.o6);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        MapUtils.applyCustomMapStyle(aMap, getContext());
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnMapTouchListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setInfoWindowAdapter(this);
        placeListLayout = (PlaceListLayout) view.findViewById(R.id.r9);
        placeListLayout.init(getActivity(), aMap, this, this);
        placeListLayout.setVisibility(View.INVISIBLE);
        // Each location update sets the city only when one is named. It stores the position for
        // the next start's onMapLoaded and loads pricing for the reported city code.
        locationTracker = new LocationTracker(mainActivity,
                null, false, -1L, new LocationTracker.LocationCallback() {
            @Override
            public void onCityLocated(String city, String cityCode, LatLng latLng, AMapLocation location) {
                if (city != null && !city.isEmpty()) {
                    cityName = city;
                    myCityCode = cityCode;
                }
                if (location != null) {
                    try {
                        myAdCode = Integer.parseInt(location.getAdCode());
                    } catch (Exception e) {
                    }
                }
                myLocation = latLng;
                LOG.debug("mylocation: " + city + ", " + cityCode + ", " + myAdCode + ", " + latLng);
                updateMyLocation(latLng);
                ca.ralravio.android.librarymain.payment.CouponPricer.loadPricing(cityCode);
                LocalSettings preferences = LocalSettings.load();
                preferences.lastLat = latLng.latitude;
                preferences.lastLng = latLng.longitude;
                preferences.save();
                AppTypeActivity.submitPayment(cityCode);
            }
        });
        centerPin = (ImageView) view.findViewById(R.id.o8);
        centerPin.setVisibility(View.INVISIBLE);
        mainHeaderView = view.findViewById(R.id.l5);
        pickupText = (TextView) view.findViewById(R.id.t2);
        destinationText = (TextView) view.findViewById(R.id.h9);
        resetButton = view.findViewById(R.id.dr);
        waitingView = view.findViewById(R.id.z7);
        orderPanel = view.findViewById(R.id.se);
        callButton = view.findViewById(R.id.sp);
        View cancelRideButton = view.findViewById(R.id.dt);
        loadingProgress = (ProgressBar) view.findViewById(R.id.hm);
        locateButton = (ImageView) view.findViewById(R.id.jz);
        scanButton = view.findViewById(R.id.k3);
        View scheduleButton = view.findViewById(R.id.lv);
        pickupTimeText = (TextView) view.findViewById(R.id.nj);
        pickupTimeIcon = (ImageView) view.findViewById(R.id.kd);
        currentRideView = view.findViewById(R.id.n0);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickScheduledTime();
            }
        });
        currentRideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCurrentRideClicked();
            }
        });
        waitingView.setVisibility(View.INVISIBLE);
        orderPanel.setVisibility(View.GONE);
        view.findViewById(R.id.mx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaceList(true);
            }
        });
        view.findViewById(R.id.m3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceEntryView.setVisibility(View.GONE);
                showPlaceList(false);
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRide(0);
            }
        });
        cancelRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancelRide();
            }
        });
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyLocation();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        fareOptionRecyclerView = (RecyclerView) view.findViewById(R.id.e3);
        fareOptionAdapter = new RideOptionAdapter(getActivity(), this);
        fareOptionRecyclerView.setAdapter(fareOptionAdapter);
        // Orientation 0 is horizontal, so the fare options scroll sideways.
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), 0, false);
        fareOptionRecyclerView.setLayoutManager(manager);
        fareMessageText = (TextView) view.findViewById(R.id.u8);
        fareMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.getInstanceOrLogin(mainActivity);
            }
        });
        selectModeView = view.findViewById(R.id.n2);
        destinationTitleText = (TextView) view.findViewById(R.id.u0);
        destinationAddressText = (TextView) view.findViewById(R.id.tz);
        confirmButton = view.findViewById(R.id.dg);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        serviceEntryView = view.findViewById(R.id.lm);
        view.findViewById(R.id.ec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CordovaWebViewActivity.push(getActivity(), "ccr_main");
            }
        });
        view.findViewById(R.id.xs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CordovaWebViewActivity.push(getActivity(), "tour_main");
            }
        });
        return view;
    }

    /**
     * The map view is destroyed before the fragment and set to null, which alignCenterPin checks.
     */
    @Override
    public void onDestroy() {
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    /**
     * Tapping empty map while the list is shown drops the current search selection.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (placeListShown) {
            Marker marker = selectedMarker;
            if (marker != null) {
                marker.hideInfoWindow();
                selectedMarker = null;
            }
        }
    }

    /**
     * Location updates start only once the map is ready. The last saved position is restored only
     * when both coordinates exceed 0.1.
     */
    @Override
    public void onMapLoaded() {
        locationTracker.startLocation();
        LocalSettings preferences = LocalSettings.load();
        if (preferences.lastLat > 0.1 && preferences.lastLng > 0.1) {
            LatLng latLng = new LatLng(preferences.lastLat, preferences.lastLng);
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                    LocationTracker.zoomLevel));
        }
        LOG.trace("amap loaded: " + preferences.lastLat + ", "
                + preferences.lastLng);
    }

    /**
     * Markers without a MapPlace return false, which leaves them to the map's default handling.
     * Other markers toggle their info window, and a search result marker also becomes the
     * selection.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MapPlace place = (MapPlace) marker.getObject();
        if (place == null) {
            return false;
        }
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        if (place.type == MapPlace.Type.searchResult) {
            selectedMarker = marker;
        }
        return true;
    }

    /**
     * Fare polling stops while paused; refresh in onResume restarts it when a route search runs.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        stopFareTimer();
        super.onPause();
    }

    /**
     * Every resume rebuilds the layout from saved ride state and starts a new pin timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        mainActivity.titleView.setText(R.string.bq);
        refresh();
        startPinTimer();
    }

    /**
     * Down marks the map as held, so camera-finish lookups wait. Up releases it and looks up the
     * center address. Other actions are ignored.
     */
    @Override
    public void onTouch(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                mapTouched = false;
                updateCenterAddress();
            }
        } else {
            mapTouched = true;
        }
    }

    /**
     * Aligns the pin once more one second later, which gives the map and the pin time to be laid
     * out.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alignCenterPin();
            }
        }, 1000L);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
