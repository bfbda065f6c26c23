/*
 * Runs the driver's screen for a single ride. The ride is read again from local storage on each
 * step and its numeric status decides what is shown. updateLayout rebuilds all views and map
 * markers from that stored ride. User actions (accept, decline, swipe to start or end, stop
 * arrivals, fixed price, ticket scans) each send an ApiClient call, save any returned ride and
 * render again. A 30-second refresh timer searches a driving route from the last location fix to
 * the destination marker; each found route replaces the overlay and is reported back. onCreateView
 * wires views and labels, which must happen before any layout. onResume starts location, layout,
 * refresh, offer countdown and the pickup listener, and onPause stops them.
 */
package ca.ralravio.android.ark.ride;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ca.ralravio.android.AddressResolver;
import ca.ralravio.android.ApiClient;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DeviceInfo2;
import ca.ralravio.android.DriveRouteOverlay;
import ca.ralravio.android.DriveRouteSearcher;
import ca.ralravio.android.AddressInfo;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.MapUtils;
import ca.ralravio.android.NaviController;
import androidx.annotation.Nullable;
import ca.ralravio.android.PassengerLocation;
import ca.ralravio.android.PassengerTicket;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.RoutePoint;
import ca.ralravio.android.ScanConfig;
import ca.ralravio.android.ScanResultListener;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.TextSpeaker;
import ca.ralravio.android.UploadResult;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.ButtonWIthPanGesture;
import ca.ralravio.android.common.place_picker.PlacePickerActivity;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.common.recorder.AudioRecorderService;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the pickup callbacks (onNearby, onArrived), which are only delivered while onResume
 * has registered this fragment; the map-loaded callback; and the geocode callback wired as
 * addressResolver.callback in onCreateView.
 */
public class RideFragment extends Fragment implements RideRequestService.PickupListener
        , AMap.OnMapLoadedListener, AddressResolver.GeocodeListener {
    final static Logger3 logger = LoggerFactory.getLogger(RideFragment.class);
    /**
     * Length of the offer window, 15000 ms. It is only read when countdownEndsAt is still 0, so a
     * change does not affect an offer that is already counting down.
     */
    public static long COUNTDOWN_MS = 15 * 1000;
    public static final double RIDE_PRICE_KM = 75.0;
    /**
     * Matched in showToastError, where this code opens the blocking error dialog that sends the
     * screen home.
     */
    public static final int ERROR_CODE_GONE = 410;
    private final static int SCAN_REQUEST = 32300;
    /**
     * Passed to startActivityForResult in openPlacePicker and matched again in onActivityResult.
     */
    private static final int PLACE_PICKER_REQUEST = 12300;

    public static final double ARRIVE_DISTANCE_M = 300;
    /**
     * Swipe-button lock after an accept: updateArrivalTime keeps the button disabled for 25 s,
     * measured from acceptedAt.
     */
    long startDelaySec = 25;
    /**
     * Swipe-button lock used by delayEndButton in status 21: 35 s, measured from lastStatusTime.
     */
    long endDelaySec = 35;

    /**
     * Set in onCreateView by casting the host activity; speak and returnToHome do nothing while it
     * is null.
     */
    RideActivity rideActivity = null;

    NaviController naviController;
    AddressResolver addressResolver;
    long lastStatusTime;
    /**
     * Set only after a successful accept. While it is 0, now minus 0 is far above 25000 ms, so
     * updateArrivalTime enables the swipe button at once.
     */
    private long acceptedAt;

    /**
     * Gate for map fitting. It is set by onMapLoaded and also by the first location fix; until
     * then updateTripCountdown does not zoom.
     */
    private boolean mapLoaded = false;
    MapView mapView;
    AMap aMap;

    Timer refreshTimer = null;
    private CountDownTimer countdownTimer;
    /** When the offer's time runs out: a countdown started again after a pause keeps it. */
    private long countdownEndsAt;
    private TextView titleText;
    private TextView addressLabelText;
    private TextView detailText;
    private TextView timeText;
    private TextView labelTripText;
    private TextView distanceText;
    private View tipView;

    private View topPanel;
    private View midPanel;
    private View bottomPanel;
    private View ridePanel;
    /**
     * In status 1 this marker holds the drop-off place (sre). In status 10 it is reused for the
     * passenger's live GPS position, and setDestMarker removes it.
     */
    Marker pickupMarker;
    /**
     * Holds the pickup point (srs) in statuses 1 and 10, and the drop-off or next stop in status
     * 21. refreshDriverStatus and startNavigation read its position as the route end.
     */
    Marker destMarker;
    private View cancelView;
    private View clearRouteView;
    private View placePickerView;
    private View returnView;
    private View hintView;
    private View swipeRow;
    private View subText;
    private View alarmView;
    private View qrView;
    private Button acceptButton;
    private Button resetButton;
    private ButtonWIthPanGesture swipeButton;

    /**
     * Label strings are filled from resources in setOnClickDialogs. Several of them double as
     * keys: swipe text is compared to labelStart and labelEnd, and geocode requests are tagged
     * with labelPlaceholder or labelPassengerNote.
     */
    private String labelTitleNote;
    public String labelArriveStatus;
    private String labelDestPrompt;
    private String labelDriverTitle;
    private String labelPickupAddress;
    private String labelArrivedText;
    private String labelLoading;
    private String labelDefault;
    private String labelStart;
    private String labelCancelText;
    private String labelEnd;
    private String labelPrice;
    private String labelNavigate;
    private String labelCarType;
    private String labelDetail;
    private String labelDriverNote;
    private String labelPlaceholder;
    private String labelPassengerNote;

    private ProgressDialog progressDialog;
    private DriveRouteSearcher routeSearcher;

    private LocationTracker locationTracker;


    /**
     * Receives each fix from the LocationTracker created in setOnClickDialogs with a 2000
     * interval; every fix refits the map.
     */
    public class MyLocationListener implements LocationTracker.LocationCallback {

        @Override
        public void onCityLocated(String city, String district, LatLng loc, AMapLocation mapLocation) {
            logger.trace("my location loaded");

            // Marks the map usable on the first fix even if onMapLoaded has not fired.
            mapLoaded = true;

            // The blue dot is created once and then only moved, so repeated fixes never stack
            // markers.
            if (myLocationMarker == null) {
                myLocationMarker = LocationTracker.createBluePoint(aMap, loc, getContext());
            } else {
                myLocationMarker.setPosition(loc);
            }

            LocalSettings localSettings = LocalSettings.load();

            String addr = mapLocation.getAddress();
            // A fix whose address is empty leaves the saved current address as it was.
            if (!addr.isEmpty()) {
                localSettings.currentAddress = mapLocation.getAddress();
                localSettings.save();
            }

            // Shares the fix with RideRequestService as its start point before the camera is
            // refit.
            RideRequestService.INSTANCE.setStartPoint(loc);
            updateTripCountdown();
        }
    }

    Marker myLocationMarker;
    String colorGreen = "#4CAF50";
    String colorRed = "#F44336";
    String colorGrey = "#E0E0E0";
    /**
     * While true, moveCameraTo does nothing. It is set after the start place has been reported
     * (key "none") or for special rides. A status-10 layout sets it back to false, so the start
     * place is reported once per status-21 stretch.
     */
    private boolean suppressCamera = false;

    /**
     * Moves no camera. It reverse-geocodes the ride's rrs coordinate under key "none", and
     * onAddressResolved then reports the resolved place to the server as the trip start place.
     */
    final void moveCameraTo(RideRequest rs) {
        if (suppressCamera) {
            return;
        }

        LatLng pos = new LatLng(rs.rrsLat, rs.rrsLng);
        addressResolver.reverseGeocode(pos, "none");
    }

    /**
     * Fills the address label when it still shows a placeholder or nothing: it asks for a reverse
     * geocode, and the tag chosen here decides which ride field onAddressResolved writes.
     */
    private void updateRideInfo() {
        RideRequest rs = RideRequest.loadRideRequest();
        // For special rides no geocoding happens here, and later moveCameraTo calls are turned
        // off.
        if (rs.isSpecialRide()) {
            suppressCamera = true;
            return;
        }

        String text = addressLabelText.getText().toString();
        // Status 10 with an unresolved label: geocode the pickup point srs, and the result is
        // saved into srsPlace.
        if (rs.status == 10 && (text.equals(labelPlaceholder) || text.isEmpty())) {
            LatLng pos = new LatLng(rs.srsLat, rs.srsLng);
            addressResolver.reverseGeocode(pos, labelPlaceholder);
            return;
        }

        // Otherwise, a label still showing labelPassengerNote or nothing gets the drop-off sre
        // resolved, and the result is saved into srePlace.
        if (text.equals(labelPassengerNote) || text.isEmpty()) {
            LatLng pos = new LatLng(rs.sreLat, rs.sreLng);
            addressResolver.reverseGeocode(pos, labelPassengerNote);
        }
    }

    private void returnToHome() {
        // The countdown is cancelled first so its onFinish cannot call returnToHome again after
        // the ride was reloaded.
        stopCountdown();

        if (rideActivity == null) {
            return;
        }
        rideActivity.reloadRide();
    }

    private void setStartMarker(LatLng pos, String text) {
        // Type 1 gives the place icon; addMarker removes the previous pickupMarker before adding
        // this one.
        pickupMarker = addMarker(pickupMarker, pos, text, 1);
    }

    private void setDestMarker(LatLng endPos, String text, boolean isDriverPath) {
        // Clearing pickupMarker leaves only the destination on the map. In status 1, updateLayout
        // calls setStartMarker right after this, so both markers are shown there.
        if (pickupMarker!=null) {
            pickupMarker.remove();
            pickupMarker = null;
        }
        // A driver path (isDriverPath true) uses type 0, the default icon; otherwise type 1, the
        // place icon.
        destMarker = addMarker(destMarker, endPos, text, isDriverPath ? 0 : 1);
    }

    /**
     * Runs once per offer, and again after a pause or a failed accept with the time that is left.
     * A second call while a countdown is running is ignored. When time runs out, the pending push
     * state is cleared and the screen goes home as if the offer was not taken.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            return;
        }
        // A value of 0 means the offer has not started counting. The end time is fixed once, on
        // elapsedRealtime, so clock changes and pauses do not extend it.
        if (countdownEndsAt == 0) {
            countdownEndsAt = SystemClock.elapsedRealtime() + COUNTDOWN_MS;
        }
        // Remaining time is clamped at 0. With a 15000 ms window paused after 6000 ms, the new
        // timer runs 9000 ms. If the pause outlasted the window, it finishes at once and goes
        // home.
        countdownTimer = new CountDownTimer(Math.max(0, countdownEndsAt - SystemClock.elapsedRealtime()), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label shows whole seconds, truncated: 9400 ms left shows as (9).
                acceptButton.setText(labelLoading+" (" + millisUntilFinished / 1000 + ")" );
            }

            @Override
            public void onFinish() {
                PushNotificationHandler.clearPendingState();

                // go home
                returnToHome();
            }
        }.start();
    }

    @Override
    public void onNearby() {
        logger.trace("driverIsComing IN");
        RideRequest rs = RideRequest.loadRideRequest();
        if (rs.status == 10) {
            enableButtonOne(true);
        }
        // Both flags are reset in acceptRide. Once arrival has been reported, an approach report
        // is never sent.
        if (comingNotified || arrivedNotified) {
            return;
        }
        // Only rides with no pickup time, or whose pickup time is fresh, are reported. Booked
        // rides for later stay silent.
        if (!rs.hasPickupTime() || rs.isPickupFresh()) {
            long dt = new Date().getTime() - rs.acceptTime;
            // must be more than 10 seconds
            if (dt < 10 * 1000) {
                return;
            }
            if (rs.status == 10) {
                ApiClient.enqueueCall(null, ApiClient.service.reportDriverIsArriving(rs));
            }
            // The flag is set even when status is not 10, so later calls for this ride send
            // nothing either.
            comingNotified = true;
        }
    }

    @Override
    public void onArrived() {
        logger.trace("driverHasArrived IN");
        RideRequest rs = RideRequest.loadRideRequest();
        if (rs.status == 10) {
            enableButtonOne(true);
        }
        if (arrivedNotified) {
            return;
        }
        if (!rs.hasPickupTime() || rs.isPickupFresh()) {
            long dt = new Date().getTime() - rs.acceptTime;
            // must be more than 10 seconds
            if (dt < 10 * 1000) {
                return;
            }
            if (rs.status == 10) {
                ApiClient.enqueueCall(null, ApiClient.service.reportDriverArrived(rs));
            }
            arrivedNotified = true;
        }
    }

    /**
     * Ends an on-trip ride. The swipe button is disabled while the request runs and enabled again
     * on both outcomes. Only success with a good response saves the returned ride and calls
     * notifyRideChanged, which stops the activity's refresh. No layout pass runs here.
     */
    private void endTrip() {
        enableButtonOne(false);
        RideRequest rs = RideRequest.loadRideRequest();

        // Audio recording stops before the server answers, even if the end request later fails.
        AudioRecorderService.stop(getContext());

        ApiClient.enqueueCall(getActivity(), ApiClient.service.endOnRouteTrip(rs),
                new ApiCallback<RideRequest>() {
                    @Override
                    public void onFailure(Call<RideRequest> call, Throwable t) {
                        RideFragment.this.enableButtonOne(true);
                    }

                    @Override
                    public void onSuccess(Call<RideRequest> call, ApiResponse<RideRequest> response) {
                        RideFragment.this.enableButtonOne(true);
                        if (!response.isSuccess()) {
                            showToastError(response.getCode());
                            return;
                        }
                        response.getData().saveRide();
                        notifyRideChanged();

                        logger.trace("trip ends ok");
                    }
                });
    }

    /**
     * Fits the visible markers (and the current route) into the map view.
     */
    void updateTripCountdown() {
        List<Marker> markers = new ArrayList<>();
        if (myLocationMarker != null) {
            markers.add(myLocationMarker);
        }
        if (destMarker != null) {
            markers.add(destMarker);
        }
        if (pickupMarker != null) {
            markers.add(pickupMarker);
        }

        logger.trace("fit markers to map: " + markers.size() + ", map loaded: " + mapLoaded);

        // The bottom panel is only visible in status 10, and the larger offset of 220 (instead of
        // 100) is then passed to zoomToRoute.
        int yoff = (bottomPanel.getVisibility() == View.VISIBLE) ? 220 : 100;
        // Markers added before the map is usable are only fitted on a later call, for example the
        // next location fix.
        if (mapLoaded) {
            MapUtils.zoomToRoute(aMap, markers, currentPath, yoff);
        }
    }

    @Override
    public void onAddressResolved(AddressInfo result, RegeocodeAddress address, LatLng pos, String refKey) {
        final String addressStr = result.address;
        if (addressStr == null || addressStr.isEmpty()) {
            return;
        }

        RideRequest r = RideRequest.loadRideRequest();
        // The label shows the resolved text for every key, including "none".
        this.addressLabelText.setText(addressStr);
        if (refKey.equals(labelPlaceholder)) {
            r.srsPlace = addressStr;
        } else if (refKey.equals(labelPassengerNote)) {
            r.srePlace = addressStr;
        }
        // The ride is saved for every key; with "none" it is stored unchanged.
        r.saveRide();

        // Only the moveCameraTo lookup is sent to the server, and it turns further lookups of that
        // kind off.
        boolean computeCameraAddress = refKey.equals("none");
        if (computeCameraAddress) {

            suppressCamera = true;
            // update server address
            ApiClient.enqueueCall(getActivity(), ApiClient.service.reportTripStartPlace(r.requestId, new DeviceInfo2(addressStr)));
        }
    }

    /**
     * Rebuilds the whole screen from the stored ride. Every control is first reset to a default
     * state and then the status switch shows what that status needs, so each call gives the same
     * result for the same stored ride.
     */
    void updateLayout() {
        RideRequest rs = RideRequest.loadRideRequest();
        logger.trace("updateLayout status: " + rs.status);
        resetButton.setVisibility(View.INVISIBLE);
        acceptButton.setVisibility(View.INVISIBLE);
        swipeButton.setVisibility(View.INVISIBLE);
        swipeRow.setVisibility(View.INVISIBLE);
        returnView.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        placePickerView.setVisibility(View.INVISIBLE);
        cancelView.setVisibility(View.INVISIBLE);
        alarmView.setVisibility(View.VISIBLE);
        qrView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);

        // A driver with the car flag gets the ticket-scan hint and the QR view; otherwise only
        // special rides get the QR view.
        if (User.getInstance().hasCarFlag()) {
            hintView.setVisibility(View.VISIBLE);
            qrView.setVisibility(View.VISIBLE);
        } else if (rs.isSpecialRide()) {
            qrView.setVisibility(View.VISIBLE);
        }

        if (rs.isSpecialRide()) {
            clearRouteView.setVisibility(View.INVISIBLE);
        }

        // The pickup time is shown from srsTime, an epoch-millisecond value, for every status.
        labelTripText.setText(DateFormats.PICKUP_TIME.format(new Date(rs.srsTime.longValue())));


        // A ride whose pickup is fresh makes the activity end its ride view on each layout pass.
        if (rs.isPickupFresh()) {
            rideActivity.endRide();
        }

        subText.setVisibility(View.INVISIBLE);
        distanceText.setVisibility(View.INVISIBLE);

        switch (rs.status) {
            // Status 1: the offer panel with accept and decline. The pickup point goes in
            // destMarker with the default icon, and the drop-off goes in pickupMarker with the
            // place icon.
            case 1:
                ridePanel.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.VISIBLE);
                returnView.setVisibility(View.INVISIBLE);
                qrView.setVisibility(View.GONE);
                alarmView.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                // in accepting mode
                titleText.setText(labelPlaceholder);
                addressLabelText.setText(rs.srsPlace);
                setDestMarker(new LatLng(rs.srsLat, rs.srsLng), rs.srsPlace, true);
                detailText.setText(labelPassengerNote);
                timeText.setText(rs.srePlace);
                setStartMarker(new LatLng(rs.sreLat, rs.sreLng), rs.srePlace);
                speak(labelNavigate);
                if (rs.hasPickupTime()) {
                    tipView.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                // Re-arms moveCameraTo, so the first status-21 layout after this reports the start
                // place again.
                suppressCamera = false;
                ridePanel.setVisibility(View.GONE);
                swipeButton.setVisibility(View.VISIBLE);
                swipeRow.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);


                titleText.setText(labelPickupAddress);
                addressLabelText.setText(rs.srsPlace);
                setDestMarker(new LatLng(rs.srsLat, rs.srsLng), rs.srsPlace, true);
                detailText.setText(labelDriverNote);
                timeText.setText(User.maskNumber(rs.passengerNumber));

                swipeButton.setText(labelStart);
                speak(labelCarType);

                if (rs.hasPickupTime()) {
                    tipView.setVisibility(View.VISIBLE);
                    subText.setVisibility(View.VISIBLE);
                    distanceText.setVisibility(View.VISIBLE);
                }
                // Recording and the pickup service only start here when the pickup is fresh.
                // Status 21 starts them in every case.
                if (rs.isPickupFresh()) {
                    AudioRecorderService.start(getContext());
                    RideRequestService.start(getActivity());
                }

                // Locks the swipe button for startDelaySec after the accept, so the trip cannot be
                // started right away.
                updateArrivalTime();
                refreshDriverStatus();
                break;
            case 21:
                ridePanel.setVisibility(View.GONE);
                swipeButton.setVisibility(View.VISIBLE);


                // Special rides get neither the place picker nor the fixed-price opener, and
                // carType 10 hides the fixed-price opener.
                if ( ! rs.isSpecialRide()) {
                    placePickerView.setVisibility(View.VISIBLE);
                    if (rs.carType != 10) {
                        cancelView.setVisibility(View.VISIBLE);
                    }
                }

                updateRideDetails(rs);

                detailText.setText(labelDriverNote);
                timeText.setText(User.maskNumber(rs.passengerNumber));

                if (rs.hasPickupTime()) {
                    AppUtils2.submitRequest(User.getInstance());
                }

                AudioRecorderService.start(getContext());
                RideRequestService.start(getActivity());

                // Locks the end swipe for endDelaySec after lastStatusTime.
                delayEndButton();
                refreshDriverStatus();
                moveCameraTo(rs);
                // Schedules navigation to reopen toward the drop-off on each status-21 layout.
                notifyDestinationChanged();
                break;
            case 22:
                // Status 22 only stops recording and the refresh timer; onResume restarts the
                // timer, but refreshDriverStatus ignores status 22.
                AudioRecorderService.stop(getContext());
                stopRefreshTimer();

                break;
            default:
                break;
        }
        // Runs after the switch on purpose, because it reads the label text set above to pick
        // which address to resolve.
        updateRideInfo();
    }

    private void notifyDestinationChanged() {
        RideRequest rs = RideRequest.loadRideRequest();
        String newAddr = "目的地变更为，"+rs.srePlace + "，开始导航";
        // Navigation is scheduled from the last fix to the drop-off sre, with a fixed Chinese
        // prompt that names srePlace.
        naviController.scheduleReopen(LocationTracker.lastLatLng, new LatLng(rs.sreLat, rs.sreLng), rs.srePlace, newAddr);
    }

    void showCancelDialog() {
        RideRequest rs = RideRequest.loadRideRequest();
        logger.trace("trip cancelled by driver. allowFreeCancellation=" + RideRequestService.INSTANCE.cancelAllowed + rs.toString());
        // The confirm button hands this fragment and the loaded ride to PaymentDialogListener; the
        // negative button only dismisses.
        showConfirmDialog(R.string.cl, R.string.ql, R.string.j3, new PaymentDialogListener(this, rs));
    }

    /**
     * Maps server error codes to feedback. 404 and 410 open a blocking dialog whose OK goes home;
     * 487, 488, 470 and 466 show fixed text toasts; any other code opens a dialog that only
     * dismisses.
     */
    final void showToastError(int code) {
        if (code == 404) {
            showErrorDialog(R.string.m2);
        } else if (code == ERROR_CODE_GONE) {
            showErrorDialog(R.string.q);
        } else if (code == 487) {
            ToastUtil.showTextToast(getActivity(), "乘客有行程未结束，请提醒乘客先取消或者支付该行程", 0);
        } else if (code == 488) {
            ToastUtil.showTextToast(getActivity(), "您有行程未结束，请先取消或者结束该行程", 0);
        } else if (code == 470) {
            ToastUtil.showTextToast(getActivity(), "未检测到乘客信息，无法开始行程", 0);
        } else if (code == 466) {
            ToastUtil.showTextToast(getActivity(), "您有其它行程未完成，暂时无法接单", 0);
        } else {
            showErrorToastRes(R.string.pk);
        }
    }

    /**
     * Route most recently drawn by onRouteReady. It is passed to zoomToRoute so the fit includes
     * the route, and clearRoute sets it back to null.
     */
    private DrivePath currentPath = null;

    private void notifyRideChanged() {
        // Only stops the activity's refresh; the fragment is not redrawn here.
        rideActivity.stopRefresh();
    }

    /**
     * Refreshes every 30 s, first after 30 s. Any existing timer is cancelled first so only one
     * runs. The task posts its work from the Timer thread to the main thread.
     */
    void startRefreshTimer() {
        stopRefreshTimer();
        long seconds = 30;
        long msage = seconds * 1000;
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Views and the map may only be touched
                // on the main thread, so the work is posted there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDriverStatus();
                    }
                });
            }
        }, msage, msage);
    }

    private void speak(String text) {
        // Shows the text through the activity's status line; it does nothing before the activity
        // is attached.
        if (rideActivity == null) {
            return;
        }
        rideActivity.setStatusText(text);
    }

    private void onRouteReady(DrivePath path, DriveRouteResult result) {
        // Failed searches deliver null and leave the current overlay on the map.
        if (path == null || result == null) {
            return;
        }

        // The old overlay goes first, and currentPath is assigned only after clearRoute, because
        // clearRoute sets it to null.
        clearRoute();

        routeOverlay = new DriveRouteOverlay(
                getActivity(), aMap, path,
                result.getStartPos(),
                result.getTargetPos(),
                null);
        routeOverlay.setVisible(false);
        routeOverlay.show();
        routeOverlay.zoom();
        currentPath = path;

        // Refits with the new path so the route stays in view, then reports its numbers.
        updateTripCountdown();
        updateRouteInfo(path);
    }

    /**
     * Replaces a marker: the old one is removed from the map and the new one is returned, and the
     * caller must store it back in its field.
     */
    private Marker addMarker(Marker marker, LatLng pos, String title, int type) {
        logger.trace("added a marker: " + title + ", map loaded: " + mapLoaded);
        if (marker != null) {
            marker.remove();
        }
        MarkerOptions options = new MarkerOptions();
        options.position(pos);
        options.title(title);
        // 0: default icon, 1: place icon, 2: passenger icon
        int iconRes = R.drawable.i1;
        if (type == 1) {
            iconRes = R.drawable.hy;
        } else if (type == 2) {
            iconRes = R.drawable.h0;
        }
        options.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.loadBitmap(getContext(), iconRes)));
        Marker newMarker = aMap.addMarker(options);
        // Each marker change refits the camera to all current markers.
        updateTripCountdown();
        return newMarker;
    }

    /**
     * Nulling the timer lets the next startCountdown create a new one. countdownEndsAt is kept, so
     * a restart continues the same offer window.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * 清除路线规划
     */
    private void clearRoute() {
        // currentPath is cleared with the overlay so later fits no longer include the old route.
        if (routeOverlay != null) {
            routeOverlay.clear();
            routeOverlay = null;
            currentPath = null;
        }
    }

    /**
     * Runs from status 10 and 21 layouts and every 30 s from the refresh timer. In status 10 it
     * first fetches the passenger marker, then searches a route from the last fix to destMarker
     * asynchronously, and the result goes to onRouteReady.
     */
    private void refreshDriverStatus() {
        // Without any location fix there is no route start, so nothing runs.
        if (LocationTracker.lastLatLng == null) {
            return;
        }
        RideRequest rs = RideRequest.loadRideRequest();

        logger.trace("ride status: "+rs.status+", ride_type: "+rs.rideType);

        if (rs.status != 10
                && rs.status != 21
                ) {
            return;
        }

        if (rs.status == 10) {
            updatePickupStatus(rs);
        }
        // Once the drop-off is reached, the route is removed and no new search starts.
        if (rs.status == 21 && rs.isAtDropoff()) {
            // arrived already. hide route, reset path
            clearRoute();
            return;
        }

        LatLng startLocation = LocationTracker.lastLatLng;
        // destMarker is set by updateLayout in statuses 10 and 21, the only statuses that get this
        // far.
        LatLng endLocation = destMarker.getPosition();

        // A new searcher is made on each refresh; results from earlier searches can still arrive
        // and each one replaces the overlay.
        DriveRouteSearcher searcher = new DriveRouteSearcher(getActivity(), new DriveRouteSearcher.RouteCallback() {
            @Override
            public void onRouteFound(DrivePath drivePath, DriveRouteResult result) {
                onRouteReady(drivePath, result);
            }
        });

        searcher.searchRoute(startLocation.latitude, startLocation.longitude, endLocation.latitude, endLocation.longitude);
    }

    private DriveRouteOverlay routeOverlay;
    private boolean comingNotified = false;
    private boolean arrivedNotified = false;

    /**
     * Places the passenger's server-side GPS position in the pickupMarker slot with the passenger
     * icon. Special rides skip this, and failures are ignored until the next refresh.
     */
    private void updatePickupStatus(RideRequest rs) {
        if (rs.isSpecialRide()) {
            return;
        }
        ApiClient.enqueueCall(null, ApiClient.service.getRiderGps(rs.requestId),
                new ApiCallback<PassengerLocation>() {
                    @Override
                    public void onSuccess(Call<PassengerLocation> call, ApiResponse<PassengerLocation> response) {
                        if (!response.isSuccess()) {
                            return;
                        }
                        PassengerLocation location = response.getData();
                        RideFragment.this.showPassengerMarker(new LatLng(location.lat.doubleValue(),
                                location.lng.doubleValue()));
                    }

                    @Override
                    public void onFailure(Call<PassengerLocation> call, Throwable t) {
                    }
                });
    }

    private void showPassengerMarker(LatLng pos) {
        pickupMarker = addMarker(pickupMarker, pos, "", 2);
    }

    private void updateRouteInfo(DrivePath route) {

        RideRequest rs = RideRequest.loadRideRequest();
        if (rs.status == 10 && rs.hasPickupTime()) {
            // update arrive time
            long arrivalTime = rs.srsTime - (route.getDuration() + 10 * 60) * 1000;
            distanceText.setText(DateFormats.timeFormat.format(new Date(arrivalTime)));
        }

        // Only routes found within 30 s of the accept are reported. The first status-10 searches
        // send distance and duration once, and later refreshes send nothing.
        long dt = new Date().getTime() - rs.acceptTime;
        // only updates within 30 seconds
        if (dt > 30 * 1000) {
            return;
        }
        int remaining_distance = (int) route.getDistance();
        // remaining time
        int remaining_time = (int) route.getDuration();

        // save remaining distance, etc.
        rs.fDist = remaining_distance;
        rs.eTime = remaining_time;
        ApiClient.enqueueCall(getActivity(), ApiClient.service.reportOnRouteEp(rs));
    }

    /**
     * screen is 0 when the driver taps the top panel and 1000 after an accept or a stop arrival.
     * The positive value stands for an automatic start, and some states block it.
     */
    final void startNavigation(int screen) {
        LatLng selectedItem = LocationTracker.lastLatLng;
        // Without a location fix, a toast is shown instead of navigation.
        if (selectedItem == null) {
            ToastUtil.showResToast(getActivity(), R.string.p0, 0);
            return;
        }
        RideRequest rs = RideRequest.loadRideRequest();

        // navi while ride
        if (screen > 0 && ((rs.status == 21 && rs.isAtDropoff())
                || (rs.status == 10 && rs.rideType == 1))) {
            return;
        }
        // Special rides never navigate while in status 10, whether started manually or
        // automatically.
        if (rs.isSpecialRide() && rs.status == 10) {
            return;
        }

        String label = rs.srePlace;
        String info = "准备前往本次行程的目的地，" + rs.srePlace+"，开始导航";
        // The end point always comes from destMarker: the pickup point in status 10, the next stop
        // or drop-off in status 21. Only the label and prompt change below.
        LatLng endLatLng = destMarker.getPosition();
        // With more than two stops, the prompt names the next pending stop, if there is one.
        if (rs.stops.size()>2) {
            RoutePoint nextStop = rs.findPendingStop();
            if (nextStop != null) {
                label = nextStop.name;
                info = "准备前往本次行程的下遗站，" + nextStop.name + "，开始导航";
            }
        }
        // Status 10 overrides any stop text with the pickup place.
        if (rs.status == 10) {
            label = rs.srsPlace;
            info = "准备前往乘客出发地点，" + rs.srsPlace + "，开始导航";
        }

        String tel = "";
        // The passenger's number is handed to navigation only on the way to the pickup.
        if (rs.status == 10) {
            tel = rs.passengerNumber;
        }

        naviController.startNavi(selectedItem, endLatLng, label, info, tel, screen);
    }

    /**
     * Non-cancelable dialog; its only button sends the screen home.
     */
    private void showErrorDialog(int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.e);
        builder.setMessage(messageRes).setCancelable(false)
                .setIcon(R.mipmap.c)
                .setTitle(R.string.gb)
                .setPositiveButton(R.string.jw, new DialogInterface.OnClickListener() {
                    @Override
            public void onClick(DialogInterface dialog, int which) {
                RideFragment.this.returnToHome();
            }
        });
        builder.show();
    }

    /**
     * Same dialog look as showErrorDialog, but its button only dismisses, so the screen stays.
     */
    private void showErrorToastRes(int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.e);
        builder.setMessage(messageRes).setCancelable(false)
                .setIcon(R.mipmap.c)
                .setTitle(R.string.gb)
                .setPositiveButton(R.string.jw, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Disables the swipe button, then enables it again 25 s after acceptedAt. If that point has
     * passed, it enables at once. Otherwise it posts the full 25 s delay, not the remaining time:
     * accepted 10 s ago means enabled 35 s after the accept.
     */
    private void updateArrivalTime() {
        enableButtonOne(false);

        long dt = new Date().getTime() - acceptedAt;
        long msage = startDelaySec * 1000;
        if (dt > msage) {
            enableButtonOne(true);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableButtonOne(true);
                }
            }, msage);
        }
        logger.trace("delay start: "+acceptedAt+", diff: "+dt+", delay: "+msage);
    }

    /**
     * Same pattern with lastStatusTime and 35 s for the end swipe. A time under 35 s ago waits the
     * full 35 s from now.
     */
    private void delayEndButton() {
        enableButtonOne(false);

        long dt = new Date().getTime() - lastStatusTime;
        long msage = endDelaySec * 1000;
        if (dt > msage) {
            enableButtonOne(true);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableButtonOne(true);
                }
            }, msage);
        }
        logger.trace("delay end: "+lastStatusTime+", diff: "+dt+", delay: "+msage);
    }

    /**
     * Asks for confirmation only on a start swipe when hasAnyPassenger is true. End and stop
     * swipes go straight to startTripRequest.
     */
    private void confirmStartTrip() {
        boolean startButtonPressed = swipeButton.getText().toString().equals(labelStart);
        if (startButtonPressed && RideRequest.loadRideRequest().hasAnyPassenger()) {
            showConfirmDialogWithMessage("有乘客未验票，您确定要开始行程么？", R.string.ql, R.string.j3, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RideFragment.this.startTripRequest();
                        }
                    }
            );
            return;
        }

        startTripRequest();
    }

    /**
     * Confirmation dialog built from a string resource; the negative button only closes it.
     */
    private void showConfirmDialog(int message, final int success, int failure, final DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.e);
        builder.setTitle(R.string.de).setMessage(message)
                .setIcon(R.mipmap.c)
                .setPositiveButton(success, onYes)
                .setNegativeButton(failure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as showConfirmDialog, but with a literal message string.
     */
    final void showConfirmDialogWithMessage(String message, final int success, int failure, final DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.e);
        builder.setTitle(R.string.de).setMessage(message)
                .setIcon(R.mipmap.c)
                .setPositiveButton(success, onYes)
                .setNegativeButton(failure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The swipe's meaning comes from its current text: labelStart starts the trip, labelEnd ends
     * it, and any other text (the stop labels from updateRideDetails) advances the next stop.
     */
    private void startTripRequest() {
        String text = swipeButton.getText().toString();
        if (text.equals(labelStart)) {
            // pickup and verify
            if (RideRequestService.INSTANCE.storeLastPoint() != 0) {
                ToastUtil.showResToast(getActivity(), R.string.jg, 0);
                return;
            }

            RideRequest rs = RideRequest.loadRideRequest();
            enableButtonOne(false);
            // The button stays disabled until TripStartCallback handles the reply.
            ApiClient.enqueueCall(getActivity(), ApiClient.service.startOnRouteTrip(rs), new TripStartCallback(this, rs));
        } else if (text.equals(labelEnd)) {
            // A nonzero result from the service's endTrip blocks ending in the same way.
            if (RideRequestService.INSTANCE.endTrip() != 0) {
                ToastUtil.showResToast(getActivity(), R.string.jg, 0);
                return;
            }
            endTrip();
        } else {
            refreshNextStop();
        }
    }

    /**
     * Advances the next pending stop. With no pending stop, the screen is just redrawn.
     */
    private void refreshNextStop() {
        RideRequest rs = RideRequest.loadRideRequest();
        RoutePoint nextStop = rs.findPendingStop();
        if (nextStop == null) {
            updateLayout();
            return;
        }
        // first press marks the arrival at the stop, the second one the departure
        if (nextStop.arrivalTime < 1) {
            nextStop.arrivalTime = new Date().getTime();
            startNavigation(1000);
        } else {
            nextStop.departureTime = new Date().getTime();
        }
        // Times are saved locally before the report. The layout is redrawn on both outcomes, so
        // the button text always follows the saved times.
        rs.saveRide();
        enableButtonOne(false);
        ApiClient.enqueueCall(getActivity(), ApiClient.service.reportStopUpdated(rs), new ApiCallback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                RideFragment.this.enableButtonOne(true);
                RideFragment.this.updateLayout();
            }

            @Override
            public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                RideFragment.this.enableButtonOne(true);
                RideFragment.this.updateLayout();
            }
        });
    }

    /**
     * Accepts the offer. The ride is saved locally as status 10 before the server answers, and a
     * failure restores the earlier copy through restoreOffer.
     */
    private void acceptRide() {
        // The countdown is stopped and the push state cleared first, so the offer cannot expire
        // while the request runs.
        stopCountdown();
        PushNotificationHandler.clearPendingState();
        RideRequestService.INSTANCE.cancelAllowed = false;
        // Fresh arrival-report flags for the new ride.
        comingNotified = false;
        arrivedNotified = false;
        LatLng location = LocationTracker.lastLatLng;
        // No location fix means nothing is sent.
        if (location == null) {
            return;
        }
        final RideRequest rs = RideRequest.loadRideRequest();
        // A second load gives an untouched copy of the offer to restore after a failure.
        final RideRequest previous = RideRequest.loadRideRequest();
        User user = User.getInstance();
        rs.status = 10;
        rs.applyPricingSnapshot(user);
        rs.acceptTime = new Date().getTime();
        rs.saveRide();
        logger.trace("updated driver info: " + rs.toString());
        // The accept button is disabled so repeated taps cannot send a second acknowledgement.
        acceptButton.setEnabled(false);
        ApiClient.enqueueCall(getActivity(), ApiClient.service.acknowledgeDriverAck(location.longitude, location.latitude, rs),
                new ApiCallback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        restoreOffer(previous);
                        RideFragment.this.acceptButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                        RideFragment.this.acceptButton.setEnabled(true);
                        if (!response.isSuccess()) {
                            restoreOffer(previous);
                            RideFragment.this.showToastError(response.getCode());
                            return;
                        }
                        // a booked ride for later is stored and the screen goes back home
                        if (rs.hasPickupTime() && !rs.isPickupFresh()) {
                            EventPoster.saveRide(rs);
                            new RideRequest().saveRide();
                            RideFragment.this.returnToHome();
                            return;
                        }
                        // acceptedAt is set before updateLayout, so updateArrivalTime measures the
                        // 25 s lock from the accept.
                        RideFragment.this.acceptedAt = rs.acceptTime;
                        RideFragment.this.updateLayout();
                        RideFragment.this.startNavigation(1000);
                        logger.trace("accepted ok. status=" + rs.status);
                    }
                });
    }

    /** Puts the offer back after a failed or refused accept, unless the stored ride changed meanwhile. */
    private void restoreOffer(RideRequest previous) {
        RideRequest current = RideRequest.loadRideRequest();
        // Status 10 with the same requestId means the stored ride is still the one this accept
        // wrote, so the offer can be put back.
        if (current.requestId.equals(previous.requestId) && current.status == 10) {
            previous.saveRide();
            // While paused, no countdown is started here; onResume starts one for a status-1 ride.
            if (isResumed()) {
                startCountdown();
            }
        }
    }

    /**
     * Declines the offer. Status 11 and the pricing snapshot are sent, but not saved locally. The
     * screen goes home whatever the reply.
     */
    void resetRide() {
        TextSpeaker.INSTANCE.stop();
        PushNotificationHandler.clearPendingState();
        LatLng location = LocationTracker.lastLatLng;
        // Without a location fix the decline is not sent, and the screen goes home at once.
        if (location == null) {
            returnToHome();
            return;
        }
        stopCountdown();
        User user = User.getInstance();
        RideRequest rs = RideRequest.loadRideRequest();
        rs.status = 11;
        rs.applyPricingSnapshot(user);
        ApiClient.enqueueCall(getActivity(), ApiClient.service.acknowledgeDriverAck(location.longitude, location.latitude, rs),
                new ApiCallback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        RideFragment.this.returnToHome();
                    }

                    @Override
                    public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                        RideFragment.this.returnToHome();
                    }
                });
    }

    /**
     * Cancels the ride as driver. The reply holds a fee in cents as a string, and "0" means no
     * fee. Any other value is parsed and its absolute value divided by 100 is taken off the cached
     * balance: "1500" or "-1500" removes 15.0. Network failure changes nothing.
     */
    final void cancelTrip(final RideRequest rs) {
        ApiClient.enqueueCall(getActivity(), ApiClient.service.cancelRideByDriver(rs.requestId), new ApiCallback<String>() {
            @Override
            public void onSuccess(Call<String> call, ApiResponse<String> response) {
                if (!response.isSuccess()) {
                    RideFragment.this.showToastError(response.getCode());
                    return;
                }
                String fee = response.getData();
                if (fee.equals("0")) {
                    RideRequest.logRecord(rs.requestId);
                    RideFragment.this.returnToHome();
                    return;
                }
                // the fee is given in cents and taken from the balance
                double cents = Integer.parseInt(fee);
                Double penalty = Math.abs(cents / 100.0);
                User user = User.getInstance();
                user.balance = user.balance - penalty;
                user.save();
                ToastUtil.showResToast(RideFragment.this.getActivity(), R.string.m0, 0);
                RideRequest.logRecord(rs.requestId);
                RideFragment.this.returnToHome();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    /**
     * Converts the price to cents with AppUtils2.toCents on a freshly loaded ride and sends it.
     * The ride is not saved locally. Code 460 gets its own toast, and other failures get toast mu.
     */
    private void setFixedPrice(double price) {
        logger.trace("fixed price: " + price);
        RideRequest rs = RideRequest.loadRideRequest();
        rs.fFix = AppUtils2.toCents(price);
        ApiClient.enqueueCall(getActivity(), ApiClient.service.payFixedPrice(rs), new ApiCallback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                ToastUtil.showResToast(RideFragment.this.rideActivity, R.string.mu, 0);
            }

            @Override
            public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                if (!response.isSuccess()) {
                    if (response.getCode() == 460) {
                        ToastUtil.showTextToast(RideFragment.this.rideActivity, "该行程已被设置一口价，不可修改", 0);
                        return;
                    }
                    ToastUtil.showResToast(RideFragment.this.rideActivity, R.string.mu, 0);
                    return;
                }
                ToastUtil.showTextToast(RideFragment.this.rideActivity, "设置成功，系统已通知乘客", 0);
            }
        });
    }

    /**
     * Asks for a fixed price. Empty or non-numeric input is ignored silently, and the dialog still
     * closes.
     */
    private void showFixedPriceDialog() {
        FragmentActivity activity = getActivity();
        View view = getLayoutInflater().inflate(R.layout.b_, null);
        final EditText priceInput = (EditText) view.findViewById(R.id.i7);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.e);
        builder.setTitle("请输入该行程一口价")
                .setIcon(R.mipmap.c)
                .setView(view)
                .setPositiveButton(R.string.dc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = priceInput.getText().toString();
                        if (text.isEmpty()) {
                            return;
                        }
                        // The input is parsed as given, and a value that is not a number is
                        // ignored.
                        double price;
                        try {
                            price = Double.parseDouble(text);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        RideFragment.this.setFixedPrice(price);
                    }
                })
                .setNegativeButton(R.string.cf, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(true);
        builder.create().show();
    }

    /**
     * A ride with no passengers, unless special, opens the passenger list; otherwise the
     * passenger_info web page is pushed.
     */
    private void startRideFlow() {
        RideRequest rs = RideRequest.loadRideRequest();
        if (rs.passengers.size() < 1 && !rs.isSpecialRide()) {
            AppUtils2.showPassengerList(getActivity(), false);
            return;
        }
        CordovaWebViewActivity.push(getActivity(), "passenger_info");
    }

    private void openPlacePicker() {
        startActivityForResult(new Intent(getActivity(), PlacePickerActivity.class), PLACE_PICKER_REQUEST);
    }

    private void onPanStarted() {
        // A disabled button gives no hint.
        if (!swipeButton.isEnabled()) {
            return;
        }
        ToastUtil.showTextToast(getActivity(), "请从左向右滑动此按钮", 0);
    }

    /**
     * Enables or disables the swipe button and tints its background green or grey. The pan
     * handlers recolor the same drawable later.
     */
    final void enableButtonOne(boolean enabled) {
        logger.trace("enableButtonOne: " + enabled);
        swipeButton.setEnabled(enabled);
        String color = enabled ? colorGreen : colorGrey;
        swipeButton.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Scanner without the photo album. Result code 0 counts as success and carries the text under
     * INTENT_KEY_RESULT_SUCCESS.
     */
    private void startScan() {
        ScanConfig config = new ScanConfig.Builder()
                .setShowAlbum(false)
                .setTitle(" ")
                .setColor("#00ACF1")
                .build();
        com.google.zxing.client.android.O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000(getActivity(),
                config, new ScanResultListener() {
                    @Override
                    public void onScanResult(int resultCode, Intent intent) {
                        if (resultCode == 0) {
                            String result = intent.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                            RideFragment.this.onQrScanned(result);
                        }
                    }
                });
    }

    /**
     * Sends the scanned ticket for checking and, if the server accepts it, marks the matching
     * passenger ticket. Both outcomes are shown as a toast and spoken.
     */
    private void onQrScanned(final String link) {
        logger.trace("qr link: " + link);
        // skip leading characters outside the printable range
        int i;
        for (i = 0; i < link.length(); i++) {
            char c = link.charAt(i);
            // Keeps characters from '!' to 'z' (codes 33 to 122). A space or byte-order mark at
            // the start is skipped. If every character is outside the range, i ends at the length
            // and an empty string is sent.
            if (c >= '!' && c <= 'z') {
                break;
            }
        }
        DeviceInfo2 body = new DeviceInfo2(link.substring(i));
        RideRequest rs = RideRequest.loadRideRequest();
        ApiClient.enqueueCall(getActivity(), ApiClient.service.checkRideTicket(rs.requestId, body),
                new ApiCallback<UploadResult>() {
                    @Override
                    public void onFailure(Call<UploadResult> call, Throwable t) {
                        ToastUtil.showErrorToast(RideFragment.this.rideActivity, "验票失败");
                    }

                    @Override
                    public void onSuccess(Call<UploadResult> call, ApiResponse<UploadResult> response) {
                        if (!response.isSuccess()) {
                            ToastUtil.showErrorToast(RideFragment.this.rideActivity, "验票失败");
                            TextSpeaker.speak(RideFragment.this.rideActivity, "验票失败");
                            return;
                        }
                        ToastUtil.showSuccessToast(RideFragment.this.rideActivity, "验票成功");
                        TextSpeaker.speak(RideFragment.this.rideActivity, "验票成功");
                        // markTicketChecked is given the link as scanned, not the trimmed text.
                        RideFragment.this.markTicketChecked(link);
                    }
                });
    }

    /**
     * Marks the first ticket whose prefix + "/" + code + suffix equals the code as checked. The
     * ride is saved even when no ticket matched, and EventPoster's copy is updated only if it
     * already holds this ride.
     */
    private void markTicketChecked(String code) {
        RideRequest rs = RideRequest.loadRideRequest();
        for (PassengerTicket ticket : rs.passengers) {
            if (code.equals(ticket.prefix + "/" + ticket.code + ticket.suffix)) {
                ticket.checked = 1;
                break;
            }
        }
        rs.saveRide();
        if (EventPoster.containsRide(rs.requestId)) {
            EventPoster.saveRide(rs);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // check if ride order status, start countdown timer to timeout in 15 seconds
        RideRequest rs = RideRequest.loadRideRequest();
        // onResume also calls startCountdown for status 1, and the guard there ignores the second
        // call.
        if (rs.status == 1) {
            startCountdown();
        }
    }

    /**
     * Status-21 header and swipe label. With no pending stop, the drop-off is shown and the swipe
     * reads labelEnd. Otherwise the next stop is shown and the swipe text depends on whether its
     * arrival is recorded. Neither stop text equals labelStart or labelEnd, so startTripRequest
     * routes those swipes to refreshNextStop.
     */
    private void updateRideDetails(RideRequest rs) {
        titleText.setText(labelDestPrompt);

        addressLabelText.setText(rs.srePlace);
        LatLng endPos = new LatLng(rs.sreLat, rs.sreLng);
        swipeButton.setText(labelEnd);
        speak(labelDetail);
        RoutePoint nextStop = rs.findPendingStop();
        if (nextStop == null) {
            setDestMarker(endPos, rs.srePlace, false);
        } else {
            titleText.setText("下一站地址(点击地址进入全屏导航):");
            addressLabelText.setText(nextStop.name);
            endPos = new LatLng(nextStop.lat, nextStop.lng);
            String addressMsg = "前往下一站";
            speak(addressMsg);
            setDestMarker(endPos, nextStop.name, false);
            swipeButton.setText(">> 已抵达站点 >>");
            if (nextStop.arrivalTime<1) {
                swipeButton.setText(">> 前往下一站 >>");
            }
        }
    }

    /**
     * Sets up the map, the location tracker, all views, click handlers, label strings and the
     * swipe gesture. It must run before updateLayout, which reads every field assigned here.
     */
    void setOnClickDialogs(View view, Bundle savedInstanceState) {
        mapView = view.findViewById(R.id.o6);
        // The MapView needs the saved state passed on, and later the resume, pause and destroy
        // calls in the lifecycle methods.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        MapUtils.applyCustomMapStyle(aMap, getContext());

        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示

        locationTracker = new LocationTracker(getContext(), null, false, 2000, new MyLocationListener());

        topPanel = view.findViewById(R.id.n7);
        titleText = view.findViewById(R.id.w5);
        addressLabelText = view.findViewById(R.id.w4);
        detailText = view.findViewById(R.id.w7);
        timeText = view.findViewById(R.id.w6);

        midPanel = view.findViewById(R.id.n8);
        ridePanel = view.findViewById(R.id.n1);
        resetButton = view.findViewById(R.id.dh);
        acceptButton = view.findViewById(R.id.cw);

        swipeButton = (ButtonWIthPanGesture) view.findViewById(R.id.dc);

        swipeRow = view.findViewById(R.id.lt);
        swipeRow.setVisibility(View.INVISIBLE);

        bottomPanel = view.findViewById(R.id.n9);

        hintView = view.findViewById(R.id.k3);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.resetRide();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.acceptRide();
            }
        });
        swipeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.startRideFlow();
            }
        });
        topPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.startNavigation(0);
            }
        });
        view.findViewById(R.id.d3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.showCancelDialog();
            }
        });
        clearRouteView = view.findViewById(R.id.d9);
        // This view opens the place picker too, like placePickerView.
        clearRouteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.openPlacePicker();
            }
        });
        view.findViewById(R.id.d0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.startRideFlow();
            }
        });
        returnView = view.findViewById(R.id.d1);
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.startRideFlow();
            }
        });
        cancelView = view.findViewById(R.id.d7);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.showFixedPriceDialog();
            }
        });
        placePickerView = view.findViewById(R.id.d_);
        placePickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.openPlacePicker();
            }
        });

        tipView = view.findViewById(R.id.mz);
        labelTripText = view.findViewById(R.id.nj);
        distanceText = view.findViewById(R.id.nk);
        subText = view.findViewById(R.id.nl);

        alarmView = view.findViewById(R.id.cx);
        alarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CordovaWebViewActivity.push(RideFragment.this.getActivity(), "alarm");
            }
        });

        qrView = view.findViewById(R.id.k0);
        qrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CordovaWebViewActivity.push(RideFragment.this.getActivity(), "ccr_payment_qrcode");
            }
        });

        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideFragment.this.startScan();
            }
        });

        // The swipe starts disabled until a status layout enables it.
        enableButtonOne(false);
        labelPickupAddress = getResources().getString(R.string.kt);
        labelDestPrompt = getResources().getString(R.string.dw);
        labelPrice = getResources().getString(R.string.e0);
        labelDriverTitle = getResources().getString(R.string.gm);
        labelLoading = getResources().getString(R.string.at);
        labelDefault = getResources().getString(R.string.n9);
        labelStart = getResources().getString(R.string.ks);
        labelCancelText = getResources().getString(R.string.cf);
        labelEnd = getResources().getString(R.string.el);
        labelArrivedText = getResources().getString(R.string.q3);
        labelNavigate = getResources().getString(R.string.j0);
        labelCarType = getResources().getString(R.string.ku);
        labelDetail = getResources().getString(R.string.fy);
        labelDriverNote = getResources().getString(R.string.m6);
        labelPlaceholder = getResources().getString(R.string.dt);
        labelPassengerNote = getResources().getString(R.string.ds);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Swipe threshold is half the screen width in pixels, capped at 500. A 1080-pixel width
        // gives 540, capped to 500; a 720-pixel width gives 360.
        double maxWidth = metrics.widthPixels/2;
        if (maxWidth > 500) {
            maxWidth = 500;
        }
        double finalMaxWidth = maxWidth;
        swipeButton.panListener = new ButtonWIthPanGesture.PanListener() {
            // Per-gesture latch, reset by onPanStart and onPanEnd, so one long drag triggers
            // confirmStartTrip only once.
            private boolean swiped = false;

            @Override
            public void onPanMove(double dx) {
                if ( ! swipeButton.isEnabled()) {
                    return;
                }
                swipeButton.getBackground().setColorFilter(Color.parseColor(colorGreen), PorterDuff.Mode.SRC_ATOP);
                // This fires once per swipe, on the first progress event past the threshold.
                if (dx > finalMaxWidth && !swiped) {
                    swiped = true;
                    RideFragment.this.confirmStartTrip();
                    logger.trace("swiped");
                }
            }

            @Override
            public void onPanEnd(double dx) {
                swiped = false;
                if ( ! swipeButton.isEnabled()) {
                    return;
                }
                // Red marks a completed swipe and grey a short one; a disabled button keeps its
                // tint.
                if (dx > finalMaxWidth) {
                    swipeButton.getBackground().setColorFilter(Color.parseColor(colorRed), PorterDuff.Mode.SRC_ATOP);
                } else {
                    swipeButton.getBackground().setColorFilter(Color.parseColor(colorGrey), PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onPanStart() {
                swiped = false;
                RideFragment.this.onPanStarted();
            }

            @Override
            public void onTap() {
                if ( ! swipeButton.isEnabled()) {
                    return;
                }
                swipeButton.getBackground().setColorFilter(Color.parseColor(colorGrey), PorterDuff.Mode.SRC_ATOP);
            }
        };
    }

    @Override
    public void onMapLoaded() {
        mapLoaded = true;
    }

    @Override
    public void onResume() {
        // Order matters: location first, then the layout, which needs the stored ride, then the
        // timers. The pickup listener is registered last.
        super.onResume();

        logger.trace("ride fragment on resume");

        // location tracker
        mapView.onResume();
        locationTracker.startLocation();

        updateLayout();
        startRefreshTimer();
        if (RideRequest.loadRideRequest().status == 1) {
            startCountdown();
        }

        RideRequestService.INSTANCE.pickupListener = this;
    }

    @Override
    public void onPause() {
        logger.trace("ride fragment on pause");
        locationTracker.stopLocation();
        mapView.onPause();

        stopRefreshTimer();
        stopCountdown();

        // stop listener
        RideRequestService.INSTANCE.pickupListener = null;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The view is nulled after destroy, so no later call can reach the map.
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the place picker redraws the screen from the stored ride.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                updateLayout();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b3, container, false);
        // The host must be a RideActivity; any other host makes this cast throw
        // ClassCastException.
        rideActivity = (RideActivity) getActivity();
        addressResolver = new AddressResolver(getContext());
        addressResolver.callback = this;
        // addressResolver and naviController are built before setOnClickDialogs, because handlers
        // and layout calls use them.
        naviController = new NaviController(rideActivity);
        setOnClickDialogs(view, savedInstanceState);

        return view;
    }
}
