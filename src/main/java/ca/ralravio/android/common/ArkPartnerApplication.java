/*
 * Routes push messages, each an integer status plus a string content, into stored state changes,
 * toasts, dialogs and server refreshes for both the rider and the driver role. Messages come in as
 * local broadcasts with action INTENT_NEW_PUSH_MESSAGE, or through forwardBroadcast, and reach one
 * PushMessageReceiver. That receiver picks a static handler by numeric range, or else acts on the
 * exact status. Several ride statuses end in refreshRideStatus or refreshDriverStatus. Both fetch
 * the current ride with getMyRides, reconcile it with the stored RideRequest and announce changes
 * with an INTENT_UPDATE_VIEWS broadcast. The two last-check timestamps let the delayed startup
 * checks skip a refresh that ran recently.
 */
package ca.ralravio.android.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import ca.ralravio.android.ActivityHolder;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.BaseApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.MapUtils;
import ca.ralravio.android.NaviController;
import ca.ralravio.android.PaymentInfo;
import ca.ralravio.android.Preferences;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.TimeRange;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.TrainingRecord;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.ride.RideRequestService;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;

import java.util.Date;
import java.util.List;

/**
 * Application of the whole app
 */
public class ArkPartnerApplication extends BaseApplication {

    /**
     * Minimum gap used by checkStatusOnStartup: with the extra 1000 ms there, a rider check
     * started within the last 31,000 ms suppresses the startup check.
     */
    public static final transient int STATUS_CHECK_DELAY_MS = 30 * 1000; // 30 seconds

    private static final Logger3 LOGGER = LoggerFactory.getLogger(ArkPartnerApplication.class);

    private static final transient int ONE_SECOND_MS = 1 * 1000;

    /**
     * The one receiver instance, registered for push broadcasts in onCreate and also called
     * directly by forwardBroadcast, so both paths run the same dispatch.
     */
    private final BroadcastReceiver messageReceiver = new PushMessageReceiver();

    /**
     * Starts at 1 ms after the epoch, so before any refresh the elapsed time is huge and the first
     * startup check always passes its gap test.
     */
    private Date lastRiderStatusCheck = new Date(1L);

    /**
     * Same role as lastRiderStatusCheck but for the driver refresh; it is set in
     * refreshDriverStatus and read in checkStatusOnStartupForDriver.
     */
    public Date lastDriverStatusCheck = new Date(1L);

    /**
     * Handles ride notices in the 600 range; content is split at the first ';' only, so "A;note;x"
     * gives fields[0] "A" and fields[1] "note;x".
     */
    static public void handleRideNotice(int status, String content, boolean fromWebsocket) {
        Activity activity = ActivityHolder.getCurrentActivity();
        User user = User.getInstance();
        String[] fields = content.split(";", 2);
        switch (status) {
            case 610:
                // The toast is skipped for websocket deliveries; it is shown only for pushes
                // coming through the receiver, which passes false.
                if (!fromWebsocket) {
                    ToastUtil.showCustomToast(activity, R.string.ec, Toast.LENGTH_SHORT,
                            1);
                }
                // The first field becomes the car status, and the user is saved right away so the
                // change persists before the data reload below.
                user.setCarStatus10(fields[0]);
                user.save();
                break;
            case 611:
                if (!fromWebsocket) {
                    ToastUtil.showResToast(activity, R.string.ed, Toast.LENGTH_LONG);
                }
                user.setCarStatus11(fields[0]);
                user.save();

                LocalSettings settings = LocalSettings.load();
                // The optional second field is the review note; without a ';' in content it is
                // stored as an empty string.
                settings.driverReviewNote = fields.length > 1 ? fields[1] : "";
                settings.save();

            default:
                break;
        }

        // Runs after the switch for any status passed in, including ones the switch ignores.
        AppUtils2.loadInitialData();
    }

    /**
     * Handles 500-range status notices; only 502 does anything, and the data reload happens only
     * for that status.
     */
    static public void handleRideStatusNotice(int status, String content) {
        switch (status) {
            case 502:
                Activity activity = ActivityHolder.getCurrentActivity();
                ToastUtil.showCustomToast(activity, R.string.k7, Toast.LENGTH_SHORT, 1);

                GasTransaction gasTx = GasTransaction.create();

                // The gas transaction is marked with status 2 only when its tid equals the pushed
                // content; the toast and reload below happen whether or not it matches.
                if (gasTx.tid.equals(content)) {
                    gasTx.status = 2;
                    gasTx.save();
                }

                AppUtils2.loadInitialData();
                break;
            default:
                break;
        }
    }

    /**
     * Handles 700-range session events; for 702 the stored payment info gets paymentType 2 only if
     * its tid matches content.
     */
    static public void handleSessionEvent(int status, String content) {
        switch (status) {
            case 702:
                PaymentInfo tx = PaymentInfo.load();
                if (tx.tid.equals(content)) {
                    tx.paymentType = 2;
                    tx.save();
                }

                // The toast and the exit event are sent even when the tid did not match.
                Activity activity = ActivityHolder.getCurrentActivity();
                ToastUtil.showCustomToast(activity, R.string.k7, Toast.LENGTH_SHORT, 1);

                CordovaWebViewActivity .sendEventExit(ActivityHolder.getCurrentActivity());

                break;
            default:
                break;
        }
    }

    /**
     * Stores alert data: 12 keeps the ride id that got no response, and 33 marks a matching
     * payment request as paid.
     */
    static public void handleAlertMessage(int status, String content) {
        switch (status) {
            case 12:
                LocalSettings settings = LocalSettings.load();
                settings.lastRidNoResponse = content;
                settings.save();
                break;
            case 33:
                RideRequest paidRide = RideRequest.loadPaymentRequest();
                if (paidRide.requestId.equals(content)) {
                    // A trip in status 22 also moves to status 32; payStatus becomes 32 in either
                    // case.
                    if (paidRide.tripStatus == 22) {
                        paidRide.status = 32;
                    }
                    paidRide.payStatus = 32;
                    paidRide.savePayment();
                }

                // The ccr record is overwritten with an empty RideRequest whether or not the ids
                // matched, unlike case 33 in the receiver, which does this only on a match.
                RideRequest ciPaidRide = new RideRequest();
                ciPaidRide.saveCcr();
                break;
            default:
                break;
        }
    }

    /**
     * Subtracts the not-in-car fine from the user's balance; fdNic is in hundredths, so 250 takes
     * 2.5 off.
     */
    private void deductFineFromBalance(RideRequest rideRequest) {
        User user = User.getInstance();
        // The cast comes before the division, so the fraction is kept: 250 gives 2.5, not 2.
        double fdNic = (double) rideRequest.fdNic / 100;
        user.balance -= fdNic;
        user.save();

        LOGGER.info("fined not in car fee: " + fdNic);
    }

    /**
     * Handles announcements at 80000 and above; for 80001 content is stored as the bank info note.
     */
    static public void handleAnnouncement(int status, String content, boolean fromWebsocket) {
        Activity activity = ActivityHolder.getCurrentActivity();
        switch (status) {
            case 80001:
                if (!fromWebsocket) {
                    ToastUtil.showResToast(activity, R.string.bz, Toast.LENGTH_SHORT);
                }

                LocalSettings sts = LocalSettings.load();
                sts.bankInfoNote = content;
                sts.save();
                break;
            default:
                break;
        }
    }

    /**
     * Limits the training check to at most once per 4 hours (14,400,000 ms), using a timestamp
     * kept in LocalSettings.
     */
    private void scheduleTrainingCheck() {
        LocalSettings settings = LocalSettings.load();
        long msNow = new Date().getTime();
        long msLast = settings.trainingLastTime;
        if (msNow - msLast < 4 * 3600 * 1000L) { // 4 hours
            return;
        }

        // The timestamp is saved before the request is made, so a failed request still waits the
        // full 4 hours before the next try.
        settings.trainingLastTime = msNow;
        settings.save();

        // A Handler built without a Looper binds to the calling thread's Looper, so this must run
        // on a thread that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                checkTraining();
            }
        }, 2000);
    }

    /**
     * Asks the server for the latest training records within a default TimeRange and alerts the
     * user if any are returned.
     */
    private void checkTraining() {
        Activity activity = ActivityHolder.getCurrentActivity();
        TimeRange range = new TimeRange();
        Call<List<TrainingRecord>> call = ApiClient.service.getLatestTraining(range);

        ApiClient.enqueueCall(activity, call, new ApiCallback<List<TrainingRecord>>() {
            @Override
            public void onResponse(Call<List<TrainingRecord>> call,
                                   ApiResponse<List<TrainingRecord>> response) {
                if (! response.isSuccessful()) return;
                // One or more records count as pending training; a null or empty body does
                // nothing.
                if (response.body() != null && response.body().size() >= 1) {
                    // Fire a notice
                    ToastUtil.showTextToast(activity, "您有培训需要完成", 0 /*short toast*/);

                    // app event
                    CordovaWebViewActivity.push(activity, "training");
                }
            }

            @Override
            public void onFailure(Call<List<TrainingRecord>> call, Throwable t) {

            }
        });
    }

    /**
     * Lets other code hand a push Intent straight to the receiver logic without going through
     * LocalBroadcastManager.
     */
    public void forwardBroadcast(Context context, Intent intent) {
        messageReceiver.onReceive(context, intent);
    }

    // Asks all listening views to refresh themselves
    public void sendUpdateViewsBroadcast() {
        // Only receivers registered in this process with LocalBroadcastManager for this action get
        // it; system broadcasts are not involved.
        Intent intent = new Intent("INTENT_UPDATE_VIEWS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reloads the ride for the rider role; status is used only in the trace log, and -1 marks a
     * check not prompted by a push.
     */
    public void refreshRideStatus(final int status) {
        String uid = User.getInstance().uid;
        // With no logged-in uid there is nothing to fetch.
        if (uid.isEmpty()) return;

        // Stamped before the request goes out, so a startup check fired while this call is still
        // pending sees a recent check and skips.
        this.lastRiderStatusCheck = new Date();

        final Activity activity = ActivityHolder.getCurrentActivity();
        ApiClient.enqueueCall(activity, ApiClient.service.getMyRides(),
                new ApiCallback<RideRequest>() {
                    @Override
                    public void onResponse(Call<RideRequest> call, ApiResponse<RideRequest> response) {
                        if (!response.isSuccessful()) {
                            // A 404 means the server has no current ride, so the stored ride is
                            // replaced by an empty RideRequest and a new EventPoster is saved
                            // before views refresh; other errors change nothing.
                            if (response.code() == 404) {
                                new RideRequest().saveRide();

                                (new EventPoster()).save();

                                sendUpdateViewsBroadcast();
                            }
                            return;
                        }
                        RideRequest rideRequest = response.body();
                        boolean fresh = rideRequest.isPickupFresh();

                        LOGGER.trace("rideRequest.status: "
                                + status + ", " + rideRequest.status
                                + ". id: " + rideRequest.requestId
                                + ". " + fresh
                                + ". " + rideRequest.srsTime
                                + ". " + rideRequest.points
                        );
                        // The returned ride has this user as its driver, which means the app is in
                        // the wrong role for it.
                        if (uid.equals(rideRequest.driverId)
                                && (rideRequest.status == 10
                                || rideRequest.status == 21)
                        ) {
                            // A status-10 ride that is not fresh only gets a toast; otherwise
                            // local ride state is cleared and the app switches to role flow 2.
                            if (rideRequest.status == 10
                                    && !fresh) {
                                ToastUtil.showResToast(activity, R.string.pd, Toast.LENGTH_LONG);
                            } else {
                                new RideRequest().saveRide();

                                (new EventPoster()).save();

                                ToastUtil.showResToast(activity, R.string.pc, Toast.LENGTH_LONG);

                                AppTypeActivity.startRoleFlow(2);
                            }
                            return;
                        }

                        // While the local ride is in status 30, any positive local fdIn,
                        // fdToll or points value that is no larger than the server's is kept.
                        // This means a lower local value wins over a higher server value, while
                        // zero or negative local values never override.
                        RideRequest localRide = RideRequest.loadRideRequest();
                        // This merge runs before the save below, so the saved ride carries the
                        // kept local values; for example local fdIn 5 with server 8 saves 5.
                        if (localRide.status == 30) {
                            if (localRide.fdIn > 0
                                    && localRide
                                    .fdIn <= rideRequest.fdIn) {
                                rideRequest.fdIn = localRide.fdIn;
                            }

                            if (localRide.fdToll > 0
                                    && localRide
                                    .fdToll <= rideRequest.fdToll) {
                                rideRequest.fdToll = localRide.fdToll;
                            }

                            if (localRide.points > 0 &&
                                    localRide.points <= rideRequest.points
                            ) {
                                rideRequest.points = localRide.points;
                            }
                        }

                        // save all other cases
                        if (rideRequest.status == 10
                                && !fresh) {
                            // A ride unknown to EventPoster becomes the current ride and the tmp2
                            // slot is cleared; a known one replaces the current ride only if it
                            // has the same id.
                            if (!EventPoster.containsRide(rideRequest.requestId)) {
                                rideRequest.saveRide();
                                new RideRequest().saveTmp2();
                            } else {
                                localRide = RideRequest.loadRideRequest();
                                if (localRide.requestId.equals(rideRequest.requestId)) {
                                    rideRequest.saveRide();
                                }
                            }

                            // Every non-fresh status-10 ride is also recorded in EventPoster,
                            // whichever branch ran above.
                            EventPoster.saveRide(rideRequest);
                        } else {
                            // Any other status, or a fresh status-10 ride, simply overwrites the
                            // stored ride.
                            rideRequest.saveRide();
                        }

                        sendUpdateViewsBroadcast();
                    }

                    @Override
                    public void onFailure(Call<RideRequest> call, Throwable t) {

                    }
                });
    }

    /**
     * A rider's ride request the server turned down: the rider's ride state is read again, as a
     * check not prompted by a push (-1).
     */
    public void onRideRequestFailed() {
        // Passing -1 only affects the trace log in refreshRideStatus.
        refreshRideStatus(-1);
    }

    /**
     * Driver-role counterpart of refreshRideStatus: fetches the current ride, hands off rides
     * where this user is the passenger, and saves or restores the ride otherwise.
     */
    public void refreshDriverStatus() {
        String uid = User.getInstance().uid;
        if (uid.isEmpty()) return;

        this.lastDriverStatusCheck = new Date();

        final Activity activity = ActivityHolder.getCurrentActivity();
        ApiClient.enqueueCall(activity, ApiClient.service.getMyRides(),
                new ApiCallback<RideRequest>() {
                    @Override
                    public void onResponse(Call<RideRequest> call, ApiResponse<RideRequest> response) {
                        if (!response.isSuccessful()) {
                            if (response.code() == 404) {
                                RideRequest localRide = RideRequest.loadRideRequest();
                                // A stored ride in status 1 is kept through a 404 rather than
                                // cleared.
                                if (localRide.status == 1) {
                                    LOGGER.trace("ride request status: dispatching");
                                    return;
                                }

                                if (isRideCheckSuppressed())
                                    return;

                                // With no server ride and no dispatching ride, local ride state is
                                // cleared and views are told to refresh.
                                new RideRequest().saveRide();

                                (new EventPoster()).save();

                                sendUpdateViewsBroadcast();
                            }
                            return;
                        }
                        RideRequest rideRequest = response.body();
                        boolean fresh = rideRequest.isPickupFresh();

                        LOGGER.trace("rideRequest.status: "
                                + rideRequest.status
                                + ". id: " + rideRequest.requestId
                                + ". srs_time:" + rideRequest.srsTime
                        );

                        // This user is the passenger of the returned ride, so the driver role does
                        // not own it.
                        if (uid.equals(rideRequest.passengerId)
                                && (rideRequest.status == 10
                                || rideRequest.status == 21
                                || rideRequest.status == 22
                                || rideRequest.status == 30
                        )) {
                            // The role switch is skipped only for a status-10 ride that is not
                            // fresh; every other listed status clears local state and switches to
                            // role flow 1.
                            if (rideRequest.status != 10
                                    || fresh) {
                                new RideRequest().saveRide();

                                (new EventPoster()).save();

                                ToastUtil.showResToast(activity, R.string.pe, Toast.LENGTH_LONG);

                                AppTypeActivity.startRoleFlow(1);
                            }
                            return;
                        }

                        boolean saveRide = true;
                        if (rideRequest.status == 21) {
                            RideRequest localRide = RideRequest.loadRideRequest();
                            // sreLat above 0.0001 is taken as a stored destination; if the
                            // server's destination differs from it, the navigation page is closed.
                            if (localRide.sreLat > 0.0001 &&
                                    !MapUtils.isSameLocation(rideRequest.sreLat, rideRequest.sreLng,
                                            localRide.sreLat, localRide.sreLng)
                            ) {
                                // the location changed, force to exit the navigation page
                                NaviController.onExternalClose(true);
                            }

                            // For status 21 the ride service restores its own state from the
                            // server ride, and the plain save at the end is skipped.
                            RideRequestService.INSTANCE.restoreState(rideRequest);
                            saveRide = false;
                        }

                        // Status-10 rides with a pickup time are recorded in EventPoster in
                        // addition to the handling below.
                        if (rideRequest.status == 10
                                && rideRequest.hasPickupTime()) {
                            EventPoster.saveRide(rideRequest);
                        }

                        // A non-fresh status-10 ride replaces the stored ride only when the ids
                        // match; other statuses save unless status 21 turned saving off.
                        if (rideRequest.status == 10
                                && !fresh) {
                            RideRequest localRide = RideRequest.loadRideRequest();
                            if (localRide.requestId.equals(rideRequest.requestId)) {
                                rideRequest.saveRide();
                            }
                        } else if (saveRide) {
                            rideRequest.saveRide();
                        }

                        sendUpdateViewsBroadcast();
                    }

                    @Override
                    public void onFailure(Call<RideRequest> call, Throwable t) {

                    }
                });
    }

    /**
     * After 1 s, runs the driver refresh only if the last one is older than delay + 1000 ms; with
     * delay 30000, a refresh 20 s ago is skipped. It also schedules the training check right away.
     */
    public void checkStatusOnStartupForDriver(final int delay) {
        LOGGER.trace("checkStatusOnStartupForDriver IN");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                long msNow = new Date().getTime();
                if ((msNow - lastDriverStatusCheck.getTime()) > delay + 1000L) {
                    refreshDriverStatus();
                }
            }
        }, 1000);

        scheduleTrainingCheck();
    }

    /**
     * Rider version of the startup check: after 1 s, refreshes only if no rider refresh started in
     * the last 31,000 ms.
     */
    public void checkStatusOnStartup() {
        LOGGER.trace("checkStatusOnStartup IN");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                long msNow = new Date().getTime();
                if ((msNow - lastRiderStatusCheck.getTime()) > STATUS_CHECK_DELAY_MS + 1000) {
                    refreshRideStatus(-1);
                }
            }
        }, 1000);
    }

    /**
     * Returns false only when iid is non-empty, differs from rid, and EventPoster does not know
     * it; an empty iid or a match either way counts as the same ride.
     */
    boolean isSameRideId(String iid, String rid) {
        if (! iid.isEmpty() &&
                !iid.equals(rid) &&
                !EventPoster.containsRide(iid)
        ) {
            LOGGER.info("rideRequest id not equal:" + iid + ", rid: " + rid);
            return false;
        } else {
            return true;
        }
    }

    public void afterCreateHook() {
        // Empty by default; subclasses may override it
    }

    @Override
    public void onCreate() {
        // The base class is set up before the push channels, socket connection, hook and recorder
        // are initialised.
        super.onCreate();

        LOGGER.info("mockData: false, isProduction: true");

        ca.ralravio.android.common.push.PushNotificationHandler.createNotificationChannels(this);
        ca.ralravio.android.common.push.SocketIOInitializer.INSTANCE.initialize(this);

        // The hook runs after the socket setup and before the recorder init and receiver
        // registration.
        afterCreateHook();

        ca.ralravio.android.common.recorder.AudioRecorder.instance.init(this);

        // Registered last, so push broadcasts sent before this point are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("INTENT_NEW_PUSH_MESSAGE"));
        LOGGER.debug("registed a local broadcast for new push message");
    }
    @Override
    public void onTerminate() {
        LOGGER.trace("app terminated");

        // The socket is unbound and the recorder released before the base class tears down.
        ca.ralravio.android.common.push.SocketIOConnector.INSTANCE.unbind();
        ca.ralravio.android.common.recorder.AudioRecorder.instance.releaseRecorder();

        super.onTerminate();
    }

    private boolean isRideCheckSuppressed() {
        return false;
    }

    /**
     * Inner (non-static) class, so it calls the application's refresh and broadcast methods
     * directly; reads MESSAGE_CONTENT and MESSAGE_TYPE, with -1 when the type is missing.
     */
    class PushMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = ActivityHolder.getCurrentActivity();
            String content = intent.getStringExtra("MESSAGE_CONTENT");
            int status = intent.getIntExtra("MESSAGE_TYPE", -1);
            LOGGER.trace("new push message: content: " + content + ", status: " + status);

            // remove the notification
            ca.ralravio.android.common.push.PushNotificationHandler.cancelNotification(getApplicationContext());

            // Range dispatch is checked from the top down: 80001 goes to announcements, 702 to
            // session events, 610 to ride notices, 502 to status notices, and anything below 500
            // falls through to the switch.
            if (status >= 80000) {
                handleAnnouncement(status, content, false);
                return;
            } else if (status >= 700) {
                handleSessionEvent(status, content);
                return;
            } else if (status >= 600) {
                handleRideNotice(status, content, false);
                return;
            } else if (status >= 500) {
                handleRideStatusNotice(status, content);
                return;
            }

            // The stored ride and the id check are worked out once and shared by the cases below.
            RideRequest rideRequest = RideRequest.loadRideRequest();
            boolean notSameRideId = ! isSameRideId(content, rideRequest.requestId);
            switch (status) {
                case 10:
                case 21:
                case 22:
                case 30:
                case 85:
                    if (notSameRideId) {
                        // A different id is still accepted for status 10 when no ride is stored
                        // and EventPoster holds a ride in status 42, which covers a driver
                        // re-accepting a rescheduled ride.
                        if (rideRequest.requestId.isEmpty() &&
                                status == 10 &&
                                EventPoster.hasRideWithStatus42()
                        ) {
                            LOGGER.trace("rider may get a rescheduled driver acception");
                            refreshRideStatus(status);
                        } else {
                            LOGGER.info("ride id not equal. status: " + status);
                        }
                    } else {
                        refreshRideStatus(status);
                    }
                    break;
                case 1:

                    LocalSettings localSettings = LocalSettings.load();
                    // Off duty, the request is not fetched; the user is submitted with
                    // AppUtils2.submitRequest instead.
                    if (!localSettings.isOnDut) {
                        AppUtils2.submitRequest(User.getInstance());
                        LOGGER.trace("got a request when in off-duty mode");
                        return;
                    }

                    // Busy means a stored ride with a non-zero, non-canceled status and a
                    // different id; the server is told and the request is dropped.
                    if (rideRequest.status != 0
                            && ! rideRequest.isCanceledStatus()
                        && notSameRideId
                    ) { // in a ride
                        ApiClient.enqueueCall(null, ApiClient.service.reportBusy(content));
                        LOGGER.info("discard a new request");
                        return;
                    }

                    ApiCallback<RideRequest> callback = new ApiCallback<RideRequest>() {
                        @Override
                        public void onResponse(Call<RideRequest> call,
                                ApiResponse<RideRequest> response) {
                            // If fetching the offered request fails, the user is told and the ride
                            // service is reset so no half-started request remains.
                            if (! response.isSuccessful()) {
                                ToastUtil.showResToast(activity, R.string.m1, Toast.LENGTH_SHORT);
                                RideRequestService.INSTANCE.reset();
                                return;
                            }

                            RideRequest rideRequest = response.body();
                            rideRequest.saveRide();

                            // The new ride is saved even in the background, but views are
                            // refreshed only when an activity is visible.
                            if (!ActivityHolder.isActivityVisible())
                                return;

                            sendUpdateViewsBroadcast();
                        }

                        @Override
                        public void onFailure(Call<RideRequest> call, Throwable t) {

                        }
                    };
                    ApiClient.enqueueCall(null, ApiClient.service.getNewRideRequest(content), callback);

                    break;

                // Records the unanswered ride id through handleAlertMessage, then refreshes views
                // only when visible.
                case 12:
                    handleAlertMessage(status, content);
                    if (ActivityHolder.isActivityVisible()) {
                        sendUpdateViewsBroadcast();
                        LOGGER.trace("no drivers currently available");
                    }
                    break;

                case 42:
                case 82:
                    if (notSameRideId) {
                        return;
                    }

                    // The ride is marked 42 in EventPoster, and the current ride is cleared only
                    // if content is its id.
                    EventPoster.updateStatus(content, 42);

                    if (content.equals(rideRequest.requestId)) {
                        new RideRequest().saveRide();
                    }

                    if (!ActivityHolder.isActivityVisible())
                        return;

                    sendUpdateViewsBroadcast();

                    // Status 82 and status 42 show different notice texts; none is shown when no
                    // activity is visible.
                    AppUtils2.showNoticeDialog(activity, status == 82 ? R.string.j : R.string.i);
                    break;
                case 48:
                    // The text is kept in Preferences as well as shown, then the driver ride is
                    // reloaded.
                    String notice = getResources().getString(R.string.r);
                    Preferences.saveMessage(context, notice);
                    ToastUtil.showStyledToast(activity, notice, Toast.LENGTH_SHORT, 1);
                    refreshDriverStatus();
                    break;
                case 60:
                    RideRequestService.INSTANCE.showRetryHint(activity, content);
                    sendUpdateViewsBroadcast();
                    break;
                case 25: {
                    if (notSameRideId) {
                        return;
                    }

                    // Stores the stored ride's own id, not content, as the arriving ride, together
                    // with status 25 or 26 below.
                    LocalSettings noticeSettings = LocalSettings.load();
                    noticeSettings.driverArrivingRid = rideRequest.requestId;
                    noticeSettings.driverArrivingStatus = 25;
                    noticeSettings.save();

                    if (ActivityHolder.isActivityVisible()) {
                        ToastUtil.showResToast(activity, R.string.k, Toast.LENGTH_SHORT);
                        sendUpdateViewsBroadcast();
                    }
                    break;
                }
                case 26: {
                    if (notSameRideId) {
                        return;
                    }

                    LocalSettings noticeSettings = LocalSettings.load();
                    noticeSettings.driverArrivingRid = rideRequest.requestId;
                    noticeSettings.driverArrivingStatus = 26;
                    noticeSettings.save();

                    if (ActivityHolder.isActivityVisible()) {
                        ToastUtil.showResToast(activity, R.string.h, Toast.LENGTH_SHORT);
                        sendUpdateViewsBroadcast();
                    }
                    break;
                }
                case 32:
                    // The && short-circuits, so content is parsed as a number only when an
                    // activity is visible; a zero or negative amount shows nothing.
                    if (ActivityHolder.isActivityVisible()
                            && Double.parseDouble(content) > 0.0) {
                        String incomeText = "行程收入进账: " + content + "元";
                        ToastUtil.showStyledToast(activity, incomeText, Toast.LENGTH_SHORT, 1);
                        Preferences.saveMessage(context, incomeText);
                    }

                    AppUtils2.loadInitialData();

                    // The driver refresh runs only if the current ride or EventPoster's next ride
                    // is fresh.
                    if (!rideRequest.isPickupFresh()
                            && !EventPoster.findNextRide().isPickupFresh()) {
                        return;
                    }

                    refreshDriverStatus();
                    break;
                case 40:
                case 81:
                    if (notSameRideId) {
                        return;
                    }

                    // Like 42/82 but marks status 40, refreshes views even in the background, and
                    // closes navigation when the dialog is dismissed.
                    EventPoster.updateStatus(content, 40);

                    if (content.equals(rideRequest.requestId)) {
                        new RideRequest().saveRide();
                    }

                    sendUpdateViewsBroadcast();

                    AppUtils2.showInfoDialog(activity, status == 81 ? R.string.s : R.string.q,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NaviController.onExternalClose(false);
                                }
                            });

                    // The ride service is reset right after the dialog is shown, without waiting
                    // for it to be dismissed.
                    RideRequestService.INSTANCE.reset();
                    break;
                case 45:
                    if (notSameRideId) {
                        return;
                    }

                    // when driver finds a rider is not in the vehicle
                    deductFineFromBalance(rideRequest);

                    // After the fine is taken, the current ride is cleared regardless of whether
                    // content was its id.
                    new RideRequest()
                            .saveRide();

                    sendUpdateViewsBroadcast();

                    AppUtils2.showInfoDialog(activity, R.string.t,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NaviController.onExternalClose(false);
                                }
                            });

                    RideRequestService.INSTANCE.reset();
                    break;
                case 46:
                    // The dialog's click does nothing; only the refresh below changes state.
                    AppUtils2.showInfoDialog(activity, R.string.u,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    refreshDriverStatus();
                    break;
                case 80:
                    ToastUtil.showCustomToast(activity, R.string.v, Toast.LENGTH_SHORT, 1);
                    break;
                case 86:
                case 87:
                    // The stored ride decides the role: if its passenger is this user, the rider
                    // refresh runs, otherwise the driver refresh.
                    if (rideRequest.passengerId.equals(User.getInstance().uid)) {
                        refreshRideStatus(-1);
                        return;
                    }

                    refreshDriverStatus();
                    break;
                case 88:
                    // Status 88 reads its text from the MESSAGE_D extra, not from content, and
                    // saves it only if it is non-empty.
                    String message = intent.getStringExtra("MESSAGE_D");
                    if (message != null && message.length() > 0) {
                        Preferences.saveMessage(context, message);
                    }
                    break;
                case 100:
                    if (ActivityHolder.isActivityVisible()) {
                        // The resource text is prefixed to content; the toast needs a visible
                        // activity, but the data reload below runs either way.
                        String text = activity.getString(R.string.c)
                                + content;
                        ToastUtil.showStyledToast(activity, text, Toast.LENGTH_SHORT,
                                1);
                    }

                    AppUtils2.loadInitialData();
                    break;
                case 33:
                    // No toast is shown when the stored ride's paymentMethod is 10.
                    if (rideRequest.paymentMethod != 10) {
                        ToastUtil.showCustomToast(ActivityHolder.getCurrentActivity(), R.string.k7, Toast.LENGTH_SHORT, 1);
                    }

                    // Payment status is applied only if the stored payment request matches the
                    // content id, and it is applied to that loaded payment request.
                    RideRequest paidRequest = RideRequest.loadPaymentRequest();
                    if (paidRequest.requestId.equals(content)) {
                        if (paidRequest.tripStatus == 22)
                            paidRequest.status = 32;
                        paidRequest.payStatus = 32;
                        paidRequest.savePayment();

                        // Only on a match is the ccr record cleared, both payment screens told to
                        // exit, views refreshed and data reloaded.
                        RideRequest ciRequest = new RideRequest();
                        ciRequest.saveCcr();

                        ca.ralravio.android.common.payment.PaymentActivity.sendExitEvent(getApplicationContext());
                        CordovaWebViewActivity .sendEventExit(getApplicationContext());

                        sendUpdateViewsBroadcast();

                        AppUtils2.loadInitialData();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
