/*
 * Drives the driver's ride screen end to end against the in-process backend: going on duty,
 * receiving an offer pushed by the server, accepting, declining or letting it time out, picking
 * up, driving a trace, setting a fixed price, stops, cancellations and ticket checks. Every test
 * signs in a rider and then the driver, and sets a fake location through the amap.location system
 * property; driveTo later moves that location. The helpers build on one another in a fixed order:
 * offeredRide opens the screen and goes on duty, acceptedRide adds the accept, and startedRide
 * adds the start. Static timings and the shared RideRequestService are restored after each test.
 * Results are read from the server's ride records, its recorded pushes and the locally stored
 * RideRequest.
 */
package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.ManualScanActivity;
import com.google.zxing.client.android.O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.Preferences;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.ButtonWIthPanGesture;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.server.RecordingPusher;

/**
 * J17-J22: the driver's ride screen (RideActivity) against the backend replacement: on and off
 * duty, a rider's request offered (its distances spoken), accepted, picked up, driven along a
 * trace and ended; declined or left to time out; booked for later; cancelled by either party; a
 * fixed price; stops; the passengers and the ticket QR check.
 */
@RunWith(RobolectricTestRunner.class)
public class RideFlowTest {
    private static final String AWAY = "30.2600,120.2000";      // 1.1 km north of the pickup
    private static final String NEAR = "30.2520,120.2000";      // 220 m
    private static final String AT_PICKUP = "30.2502,120.2000"; // 22 m
    /**
     * The same point as the request's destination coordinates in riderRequests.
     */
    private static final String DEST = "30.2600,120.2100";

    /**
     * The backend rule; it also holds the recording pusher that pushed and lastPush read.
     */
    @Rule public BackendRule backend = new BackendRule();
    private User rider;
    private User driver;
    private RideActivity screen;
    /**
     * Kept so tests can pause and resume the activity.
     */
    private ActivityController<RideActivity> controller;

    @Before
    public void signInAsDriver() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        rider = backend.signIn("13900139001");
        // The driver signs in last; his uid is the one the screen posts under.
        driver = backend.signIn("13500135010");
        // The camera is granted for the duty switch's photo step, and audio recording alongside
        // it.
        shadowOf(backend.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Every test starts 1.1 km from the pickup; driveTo and traceTo change this property
        // later.
        System.setProperty("amap.location", AWAY);
    }

    @After
    public void tearDown() {
        // RideRequestService.INSTANCE outlives the test, so its ride is stopped and its listeners
        // dropped before the next test.
        RideRequestService.INSTANCE.stopRide();
        RideRequestService.INSTANCE.pickupListener = null;
        RideRequestService.INSTANCE.tripListener = null;
        System.clearProperty("amap.location");
        LocationTracker.lastLatLng = null;
        // Restores the static timings that some tests shorten.
        RideFragment.COUNTDOWN_MS = 15_000;
        RideActivity.REFRESH_MS = 30_000;
    }

    @Test
    public void theWaitingScreenTakesTheDriverOnAndOffDutyWithTheRequestsHeatMap() throws Exception {
        open();
        assertTrue(current() instanceof RideFragment2);
        assertEquals(screen.getString(R.string.qn), text(R.id.g7));
        goOnDuty();
        // The duty post carried the AWAY latitude.
        assertEquals(30.26, backend.server.driver(driver.uid).get("lat").getAsDouble(), 1e-6);
        assertEquals(screen.getString(R.string.q5), text(R.id.g7));
        // the heat map of requests: the past 24 hours hold the rider's request, this slot yesterday none
        riderRequests("");
        screen.findViewById(R.id.k1).performClick();
        BackendRule.await(() -> "过去24小时打车请求热力图".equals(lastToast()));
        // A second tap on the same button moves to the next map.
        screen.findViewById(R.id.k1).performClick();
        BackendRule.await(() -> "昨天此时打车请求热力图 无数据".equals(lastToast()));
        // The duty switch again, this time turning duty off.
        screen.findViewById(R.id.vf).performClick();
        assertFalse(LocalSettings.load().isOnDut);
        assertEquals(screen.getString(R.string.qn), text(R.id.g7));
        // the switch's last post (RideRequestService.stopRide) takes him off duty there
        BackendRule.await(() -> !backend.server.driver(driver.uid).get("on_duty").getAsBoolean());
    }

    @Test
    public void anOfferedRideIsAcceptedPickedUpDrivenAlongItsTraceAndEnded() throws Exception {
        // Accepted through the helpers: the app opened the screen, went on duty, received the
        // offer and tapped accept.
        String rid = acceptedRide("");
        assertEquals(driver.uid, ride(rid).get("d_id").getAsString());
        // the offer's distances were spoken (the speech engine comes up)
        TextToSpeech speech = ReflectionHelpers.getStaticField(Preferences.class, "textToSpeech");
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // 1.11 km is the way from AWAY to the pickup, and 1.47 km the straight line from the
        // pickup to DEST.
        assertEquals("云帆订单，接驾距离1.11公里，行程距离1.47公里",
                shadowOf(speech).getSpokenTextList().get(0));
        // the way to the pickup the app reports (1.1 km), once the route is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BackendRule.await(() -> ride(rid).has("ep_dist") && ride(rid).get("ep_dist").getAsInt() > 1000);
        assertTrue(ride(rid).get("ep_time").getAsInt() > 0);
        // the ride screen's passenger button: the rider's card
        screen.findViewById(R.id.d0).performClick();
        Intent cards = shadowOf(screen).getNextStartedActivity();
        RidersInfoActivity info = Robolectric.buildActivity(RidersInfoActivity.class, cards).setup().get();
        // The last four digits of the rider's number, 13900139001.
        assertEquals("尾号9001", ((TextView) BackendRule.firstRow(info.findViewById(R.id.nt)).findViewById(R.id.qa)).getText().toString());
        // the rider is told only 10 s after the accept: that long has passed
        RideRequest stored = RideRequest.loadRideRequest();
        // Moves the stored accept time back 11 s, past the 10 s during which the rider is not told
        // anything.
        stored.acceptTime -= 11_000;
        stored.saveRide();
        driveTo(NEAR);
        // Push 25 at 220 m from the pickup and push 26 at 22 m.
        BackendRule.await(() -> pushed(rider.uid, 25));
        driveTo(AT_PICKUP);
        BackendRule.await(() -> pushed(rider.uid, 26));

        // The first swipe starts the trip (status 21) at the current fix, which is AT_PICKUP.
        swipe();
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 21);
        assertEquals(21, ride(rid).get("status").getAsInt());
        assertEquals(30.2502, ride(rid).get("rrs_lat").getAsDouble(), 1e-6);
        // east, then north: 2.05 km along the trace, 1.45 km straight
        traceTo("30.2502,120.2100");
        traceTo(DEST);
        // The control's text changes once the wait after the trip's change has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36)); // the end control waits 35 s
        assertEquals(screen.getString(R.string.el), text(R.id.dc));

        swipe();
        // Ending the trip shows the toll screen.
        BackendRule.await(() -> current() instanceof TollFragment);
        JsonObject ended = ride(rid);
        assertEquals(22, ended.get("status").getAsInt());
        assertEquals(30.26, ended.get("rre_lat").getAsDouble(), 1e-6);
        // About 2051 m, the trace's length (east, then north) rather than the straight 1.45 km.
        assertEquals(2051, ended.get("rr_dist").getAsDouble(), 10);
        // over the minimum: no minimum row, and the rows add up
        assertEquals(0, ended.get("f_min").getAsInt());
        // The total equals the sum of the base, distance, time, ls and dist_n rows.
        assertEquals(ended.get("f_total").getAsInt(), ended.get("f_base").getAsInt() + ended.get("f_dist").getAsInt()
                + ended.get("f_time").getAsInt() + ended.get("f_ls").getAsInt() + ended.get("f_dist_n").getAsInt());
        // The app keeps the same total the server computed.
        assertEquals(ended.get("f_total").getAsInt(), (int) RideRequest.loadRideRequest().fTotal);
    }

    @Test
    public void aDeclinedOfferWithNobodyElseNearEndsTheRideAndTheRiderMayAskAgain() throws Exception {
        String rid = offeredRide("");
        // Declining the offer returns the screen to waiting.
        screen.findViewById(R.id.dh).performClick();
        BackendRule.await(() -> current() instanceof RideFragment2);
        JsonObject offer = ride(rid);
        // With no other driver near, the ride goes to 12 with nobody offered, and the decline is
        // recorded against this driver.
        assertEquals(12, offer.get("status").getAsInt());
        assertEquals("", offer.get("offered_to").getAsString());
        assertEquals(driver.uid, offer.getAsJsonArray("declined").get(0).getAsString());
        assertTrue(pushed(rider.uid, 12));
        assertTrue(backend.server.driver(driver.uid).get("on_duty").getAsBoolean());
        // The local ride is cleared, and the driver stays on duty on the server.
        assertEquals("", RideRequest.loadRideRequest().requestId);
        riderRequests(""); // not refused as a ride already open
    }

    @Test
    public void theRefreshKeepsAnOfferTheServerHasNotGivenTheDriverYet() throws Exception {
        String rid = offeredRide("");
        // The refresh interval is cut to 300 ms; the pause and resume restart the refresh at that
        // pace.
        RideActivity.REFRESH_MS = 300;
        controller.pause().resume(); // the refresh restarts at that pace, with the offer open
        for (int i = 0; i < 4; i++) {    // refreshes ran (my_ride: 404 while the ride is only offered)
            // Real time passes, then the main looper runs whatever the refresh has posted.
            Thread.sleep(400);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rid, RideRequest.loadRideRequest().requestId);
        assertTrue(current() instanceof RideFragment);
        // Stops the fast refresh so it does not run on after this test.
        screen.stopRefresh();
    }

    @Test
    public void anOfferLeftUntilItsTimeRunsOutGoesToTheNextDriverNearThePickup() throws Exception {
        // A second driver who will receive the offer next.
        User next = backend.signIn("13500135011");
        // Saved again after the second sign-in, so the screen goes on acting as the first driver.
        driver.save();
        RideFragment.COUNTDOWN_MS = 2_000;
        // The server's offer window equals the app's 2 s countdown.
        backend.server.offerMillis = RideFragment.COUNTDOWN_MS;
        String rid = offeredRide("");
        // the next driver's app posts its place on duty, 2.2 km from the pickup
        backend.call(next, "POST", "gps_data/driverv2", "{lat:30.27,lng:120.2,time:60}");
        // Three seconds passes the 2 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BackendRule.await(() -> current() instanceof RideFragment2);
        assertEquals("", RideRequest.loadRideRequest().requestId);
        BackendRule.await(() -> next.uid.equals(ride(rid).get("offered_to").getAsString()));
        // Status 1 again, now offered to the next driver, with the first one listed as declined.
        assertEquals(1, ride(rid).get("status").getAsInt());
        assertEquals(driver.uid, ride(rid).getAsJsonArray("declined").get(0).getAsString());
        assertTrue(pushed(next.uid, 1));
    }

    @Test
    public void anOfferPausedAndResumedStillRunsOutAtItsOwnTime() throws Exception {
        RideFragment.COUNTDOWN_MS = 2_000;
        offeredRide("");
        // One second into the 2 s countdown, the activity pauses and resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().resume();
        // 2.5 s after the offer came, 1.5 s after the resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        BackendRule.await(() -> current() instanceof RideFragment2);
        assertEquals("", RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void anAcceptThatGetsNoAnswerLeavesTheOfferOpen() throws Exception {
        String rid = offeredRide("");
        // With the server stopped, the accept gets no answer.
        backend.stopServer();
        screen.findViewById(R.id.cw).performClick();
        BackendRule.await(() -> screen.findViewById(R.id.cw).isEnabled());
        assertEquals(screen.getString(R.string.api_call_failed), lastToast());
        // The accept button is enabled again, and the stored ride keeps status 1 and its id.
        assertEquals(1, (int) RideRequest.loadRideRequest().status);
        assertEquals(rid, RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void aRideTheRiderCancelsTakesTheDriverBackToWaitingAndToTheOffers() throws Exception {
        String rid = acceptedRide("");
        // Real wall-clock sleep, because the threshold is measured against the system clock.
        Thread.sleep(10_100); // 10 s (wall clock) into the duty: past the time in which a post reads as its end
        // The driver's last update time on the server, before the cancel.
        long posted = backend.server.driver(driver.uid).get("updated").getAsLong();
        backend.call(rider, "GET", "ride/cancellation/rider/cancel/" + rid, null);
        // Status 40 is the rider's cancel; push 40 tells the driver.
        assertEquals(40, ride(rid).get("status").getAsInt());
        deliver(lastPush(driver.uid, 40));
        BackendRule.await(() -> current() instanceof RideFragment2);
        assertEquals("", RideRequest.loadRideRequest().requestId);
        // A cancel by the rider leaves the driver's balance at zero.
        assertEquals(0.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 0);
        // the waiting screen's fresh start posts at once, from where he is: he stays on duty
        driveTo(AWAY);
        // A later update time shows that the waiting screen posted again, which keeps him on duty.
        BackendRule.await(() -> backend.server.driver(driver.uid).get("updated").getAsLong() > posted);
        // A new request from the rider is offered to this driver.
        assertEquals(driver.uid, ride(riderRequests("")).get("offered_to").getAsString());
    }

    @Test
    public void aStartThatGetsNoAnswerKeepsTheAcceptedRide() throws Exception {
        String rid = acceptedRide("");
        // 26 s passes the start control's 25 s wait, so the swipe is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26)); // the start control waits 25 s
        backend.stopServer();
        swipe();
        BackendRule.await(() -> screen.findViewById(R.id.dc).isEnabled());
        assertEquals(screen.getString(R.string.api_call_failed), lastToast());
        // The failed start keeps the accepted status 10 and the same ride.
        assertEquals(10, (int) RideRequest.loadRideRequest().status);
        assertEquals(rid, RideRequest.loadRideRequest().requestId);
        assertTrue(current() instanceof RideFragment);
    }

    @Test
    public void theDriversCancelAfterTheFreeTimePaysTheRiderTheFeeAndPausesHisOffers() throws Exception {
        // No free time, so any cancel by the driver carries a fee.
        backend.server.cancelFreeMillis = 0;
        String rid = acceptedRide("");
        screen.findViewById(R.id.d3).performClick();
        // The first confirm asks to cancel; the second dialog shows the fee and is confirmed as
        // well.
        answer(DialogInterface.BUTTON_POSITIVE);
        BackendRule.await(() -> dialogMessage().contains("¥5.00"));
        answer(DialogInterface.BUTTON_POSITIVE);
        BackendRule.await(() -> current() instanceof RideFragment2);
        JsonObject cancelled = ride(rid);
        assertEquals(41, cancelled.get("status").getAsInt());
        // Status 41 is the driver's cancel; fd_c is 500 cents, ¥5.00, taken from the driver and
        // credited to the rider.
        assertEquals(500, cancelled.get("fd_c").getAsInt());
        assertEquals(-5.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(5.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(-5.0, User.getInstance().balance, 1e-9);
        // inside his pause (push 60) no ride is offered to him
        assertTrue(pushed(driver.uid, 60));
        // During the pause a new request goes straight to 12, with no driver offered.
        assertEquals(12, ride(riderRequests("")).get("status").getAsInt());
    }

    @Test
    public void theFixedPriceTheDriverSetsIsOfferedToTheRiderAndBecomesTheFare() throws Exception {
        String rid = startedRide("");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.d7).getVisibility());
        screen.findViewById(R.id.d7).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.i7)).setText("."); // a point alone sets nothing
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ride(rid).has("f_fix"));
        screen.findViewById(R.id.d7).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.i7)).setText("36.5");
        answer(DialogInterface.BUTTON_POSITIVE);
        BackendRule.await(() -> ride(rid).has("f_fix"));
        // 36.5 yuan is stored as 3650 cents.
        assertEquals(3650, ride(rid).get("f_fix").getAsInt());
        BackendRule.await(() -> "设置成功，系统已通知乘客".equals(lastToast()));
        // the rider is told, and the ride reads "pay now" (RiderMapFragment)
        assertTrue(pushed(rider.uid, 85));
        // The ride now reads 30 for payment, and a time fee has been recorded.
        assertEquals(30, ride(rid).get("pay_status").getAsInt());
        assertTrue(ride(rid).get("f_time").getAsInt() > 0);
        // Setting the price changed the trip, so the control waits again before it can be swiped.
        untilTheControlIsEnabled();
        swipe();
        BackendRule.await(() -> current() instanceof TollFragment);
        // The fixed price becomes the total, both on the server and in the app.
        assertEquals(3650, ride(rid).get("f_total").getAsInt());
        assertEquals(3650, (int) RideRequest.loadRideRequest().fTotal);
    }

    @Test
    public void aSwipeWithAStopAheadMarksTheStopAndDoesNotEndTheTrip() throws Exception {
        // Three stops: 0 the start (already departed), 1 a stop on the way, 2 the end.
        String rid = startedRide(",stops:[{index:0,name:'起点',lat:30.25,lng:120.2,departure_time:1},"
                + "{index:1,name:'中途站',lat:30.255,lng:120.205},{index:2,name:'终点',lat:30.26,lng:120.21}]");
        untilTheControlIsEnabled();
        // With a stop ahead, the control offers to go to the next stop and shows that stop's name.
        assertEquals(">> 前往下一站 >>", text(R.id.dc));
        assertEquals("中途站", text(R.id.w4));
        swipe();
        // The swipe records the middle stop's arrival time on the server, and the app stores the
        // same value.
        BackendRule.await(() -> stop(rid).has("arrival_time") && stop(rid).get("arrival_time").getAsLong() > 0);
        long arrived = RideRequest.loadRideRequest().stops.get(1).arrivalTime;
        assertTrue(arrived > 0);
        assertEquals(arrived, stop(rid).get("arrival_time").getAsLong());
        // The trip stays at status 21, and the screen stays on the ride.
        assertEquals(21, ride(rid).get("status").getAsInt());
        assertEquals(21, (int) RideRequest.loadRideRequest().status);
        assertTrue(current() instanceof RideFragment);
    }

    @Test
    public void theRefreshDuringATripKeepsTheTraceTheAppKeeps() throws Exception {
        startedRide("");
        // Clearing the location stops new fixes, so the trace the test writes below is not
        // changed.
        System.clearProperty("amap.location"); // no more fixes: the trace stays as it is
        Thread.sleep(300); // an upload still on its way
        shadowOf(Looper.getMainLooper()).idle();
        RideRequest stored = RideRequest.loadRideRequest();
        // A trace that only the app holds, together with its last fix time and an emptied
        // passenger number.
        stored.rrList = "12,3;";
        stored.rreTime = 1234L;          // the time of the trace's last fix, which the next step is measured from
        stored.passengerNumber = ""; // the server's copy brings it back
        stored.saveRide();
        // The reload fetches the server's copy: the passenger number comes back from it, but the
        // app's trace and time are kept.
        screen.reloadRide();
        BackendRule.await(() -> !RideRequest.loadRideRequest().passengerNumber.isEmpty());
        assertEquals("12,3;", RideRequest.loadRideRequest().rrList);
        assertEquals(1234L, (long) RideRequest.loadRideRequest().rreTime);
    }

    @Test
    public void aTicketsQrCodeIsCheckedAndAWrongOneRefusedAndTheStartAsksWhileItIsNot() throws Exception {
        // The car is added with status 10 before the offer, so the screen shows the ticket check.
        backend.call(driver, "POST", "users/add_car", "{cars:{'浙A12345':{plate:'浙A12345',status:10}}}"); // rental: the ticket check shows
        String rid = acceptedRide(",tickets:[{prefix:'CCR',code:'8812',suffix:'X',checked:0}]");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.k3).getVisibility());
        // its passenger's ticket is not checked yet: the start asks first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26)); // the start control waits 25 s
        swipe();
        assertEquals("有乘客未验票，您确定要开始行程么？", dialogMessage());
        // Exactly one question is showing, even though the swipe dispatches two moves past the
        // threshold.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // one question for the swipe's moves
        // Declining leaves the ride accepted and unstarted.
        answer(DialogInterface.BUTTON_NEGATIVE);

        // A code that does not match the ticket prefix, code and suffix is refused, and checked
        // stays 0.
        scan("CCR/0000X");
        BackendRule.await(() -> "验票失败".equals(lastToast()));
        assertEquals(0, ticket(rid).get("checked").getAsInt());
        // The matching code marks the ticket checked on the server and on the app's passenger.
        scan("CCR/8812X");
        BackendRule.await(() -> RideRequest.loadRideRequest().passengers.get(0).checked == 1);
        assertEquals(1, ticket(rid).get("checked").getAsInt());
        assertEquals("验票成功", lastToast());
    }

    @Test
    public void aBookedRideTakenForLaterStaysOnTheBookedListOnly() throws Exception {
        // The start time is 2,400,000 ms ahead, i.e. 40 minutes.
        String rid = offeredRide(",srs_time:" + (System.currentTimeMillis() + 2_400_000));
        screen.findViewById(R.id.cw).performClick();
        // the app keeps it for later and reads its current ride again: none
        BackendRule.await(() -> current() instanceof RideFragment2);
        // Taken for later: the server has status 10, but the app's current ride is empty and the
        // ride appears as the next booked one.
        assertEquals(10, ride(rid).get("status").getAsInt());
        assertEquals("", RideRequest.loadRideRequest().requestId);
        assertEquals(rid, EventPoster.findNextRide().requestId);
        // the waiting screen counts down to it (its refresh runs 3 s after the resume)
        BackendRule.await(() -> BackendRule.text(screen, R.id.nj).endsWith("后开始"));
        // Reads 39, not 40, because time passed after the request and whole minutes are shown.
        assertEquals("最近预约单于39分钟后开始", BackendRule.text(screen, R.id.nj));
    }

    // ---- the flow's steps ----

    private void open() {
        // setup runs create, start and resume; the controller is kept for later pauses.
        controller = Robolectric.buildActivity(RideActivity.class).setup();
        screen = controller.get();
    }

    private Fragment current() {
        // The fragment currently in the ride container: RideFragment2 while waiting, RideFragment
        // during a ride, TollFragment after one.
        return screen.getSupportFragmentManager().findFragmentById(R.id.ride_container);
    }

    /**
     * The duty switch, as the driver taps it: the face check's dialog, a photo taken and sent with
     * the driver's photo the server serves; the location service's first post puts him on duty.
     */
    private void goOnDuty() throws Exception {
        // The switch turns on locally at once; the server learns of it only after the photo step.
        screen.findViewById(R.id.vf).performClick();
        assertTrue(LocalSettings.load().isOnDut);
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answers the camera request with a 40×30 bitmap in the "data" extra.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // The driver's server record may not exist before the first post, hence the null check.
        BackendRule.await(() -> backend.server.driver(driver.uid) != null
                && backend.server.driver(driver.uid).get("on_duty").getAsBoolean());
    }

    /** On duty, a rider asks for a ride (extra fields given); the offer pushed to the driver goes to the app's push handler. */
    private String offeredRide(String extra) throws Exception {
        open();
        goOnDuty();
        String rid = riderRequests(extra);
        // Clears the static engine so the speech checked later comes from this test only.
        ReflectionHelpers.setStaticField(Preferences.class, "textToSpeech", null); // a static: no engine an earlier test started
        // Push 1 carries the offer.
        deliver(lastPush(driver.uid, 1));
        BackendRule.await(() -> current() instanceof RideFragment);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cw).getVisibility());
        // The offer shows the pickup place from the request.
        assertEquals("平海路26号", text(R.id.w4));
        return rid;
    }

    private String riderRequests(String extra) throws Exception {
        // The request is written in lenient JSON with unquoted keys and single quotes; extra is
        // inserted before the closing brace, so it must start with a comma.
        String request = "{srs_lat:30.25,srs_lng:120.2,srs_place:'平海路26号',sre_lat:30.26,sre_lng:120.21,sre_place:'富春路290号',car_type:1" + extra + "}";
        return JsonParser.parseString(backend.call(rider, "POST", "ride/request/new", request)).getAsJsonObject().get("id").getAsString();
    }

    private String acceptedRide(String extra) throws Exception {
        String rid = offeredRide(extra);
        screen.findViewById(R.id.cw).performClick();
        // The app stores status 10 as soon as accept is tapped, before the server has answered.
        assertEquals(10, (int) RideRequest.loadRideRequest().status);
        // The server then records the accept and pushes 10 to the rider.
        BackendRule.await(() -> ride(rid).get("status").getAsInt() == 10);
        assertTrue(pushed(rider.uid, 10));
        // the app has the server's answer: the screen shows the way to the pickup
        BackendRule.await(() -> screen.getString(R.string.kt).equals(text(R.id.w5)));
        return rid;
    }

    /** Accepted, then started by the swipe once its control is enabled. */
    private String startedRide(String extra) throws Exception {
        String rid = acceptedRide(extra);
        // 26 s passes the start control's 25 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26)); // the start control waits 25 s
        swipe();
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 21);
        return rid;
    }

    private void driveTo(String latLng) {
        System.setProperty("amap.location", latLng);
        // Two seconds of looper time let the location service read the new fix and post it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Drives on in a trip: the trace keeps a fix 1.5 s (wall clock) after the last kept point. */
    private void traceTo(String latLng) throws InterruptedException {
        // 1.6 s of wall clock, just over the 1.5 s the trace needs between kept points.
        Thread.sleep(1_600);
        driveTo(latLng);
    }

    /** A push as the push channel hands it to the app's handler. */
    private void deliver(RecordingPusher.Push push) {
        new PushNotificationHandler().handlePushMessage(backend.app, push.message.toString());
        // Runs whatever the handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The trip's control waits 35 s after each change of the trip. */
    private void untilTheControlIsEnabled() {
        // At most 60 one-second steps; returns early once the control is enabled, and silently
        // after 60 s otherwise.
        for (int i = 0; i < 60 && !screen.findViewById(R.id.dc).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A swipe across the slide control, left to right, moving on past the threshold. */
    private void swipe() {
        ButtonWIthPanGesture button = screen.findViewById(R.id.dc);
        long t = SystemClock.uptimeMillis();
        // Down at x = 5, moves to 400 and 420 within 150 ms, up at 420: one gesture well past the
        // control's threshold.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 420, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 420, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the ticket check and answers the scanner's screen with the code, as the scanner does. */
    private void scan(String code) {
        screen.findViewById(R.id.k3).performClick();
        // The tap must open the manual scan screen.
        assertEquals(ManualScanActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ((O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.ResultRelay) screen.getFragmentManager().findFragmentByTag("scan_result_relay"))
                .onActivityResult(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.REQUEST_CODE, O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.RESULT_SUCCESS, new Intent().putExtra("INTENT_KEY_RESULT_SUCCESS", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- reading the results ----

    private JsonObject ride(String rid) {
        // The server's current record of the ride, read again on every call.
        return backend.server.ride(rid);
    }

    private JsonObject stop(String rid) {
        // Stop 1, the middle stop of the three given in the stops test.
        return ride(rid).getAsJsonArray("stops").get(1).getAsJsonObject();
    }

    private JsonObject ticket(String rid) {
        // The first ticket on the ride.
        return ride(rid).getAsJsonArray("tickets").get(0).getAsJsonObject();
    }

    private boolean pushed(String uid, int type) {
        return lastPush(uid, type) != null;
    }

    private RecordingPusher.Push lastPush(String uid, int type) {
        // Keeps the last push of that type sent to the user, or null when none was sent.
        return ((RecordingPusher) backend.server.getPusher()).to(uid).stream().filter(push -> push.type() == type)
                .reduce((first, second) -> second).orElse(null);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns an empty string when the latest dialog has no standard message view.
        return message == null ? "" : message.getText().toString();
    }

    /** The latest toast's text: the first text in its view (the app's toasts have their own views). */
    private static String lastToast() {
        return ShadowToast.getLatestToast() == null ? "" : firstText(ShadowToast.getLatestToast().getView());
    }

    /**
     * Depth-first: returns the text of the first TextView found, skipping empty ones inside
     * groups; returns an empty string when there is none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((android.view.ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }
}
