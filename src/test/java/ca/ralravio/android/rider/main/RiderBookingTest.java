package ca.ralravio.android.rider.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.ManualScanActivity;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.CouponCache;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.server.RecordingPusher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * J64 + J65: the rider's host (RiderMainActivity) and its booking screen (RiderMainFragment)
 * against the backend replacement: a destination found by search or history, fare options, the
 * pickup estimate, the request offered to a driver near the pickup and taken, a scheduled time,
 * the QR ride and the cross-city QR, a cancel past the free time, a refused request.
 */
@RunWith(RobolectricTestRunner.class)
public class RiderBookingTest {
    private static final String NEAR = "30.2600,120.1660"; // 170 m from the rider's pickup
    private static final String FAR = "30.4000,120.3000";  // 20 km away

    @Rule public BackendRule backend = new BackendRule();
    private User rider;
    private User driver;
    private RiderMainActivity host;
    private RiderMainFragment booking;
    private View view;

    @Before
    public void signIn() throws Exception {
        System.setProperty("amap.location", "30.258520,120.165210");
        Analytics.INSTANCE.setAppType(1);
        driver = backend.signIn("13500135020");
        rider = backend.signIn("13800138001");
    }

    @After
    public void clear() {
        System.clearProperty("amap.location");
    }

    @Test
    public void aSearchedDestinationIsRequestedAndTakenByADriverNearThePickup() throws Exception {
        // the city's discount table: the normal one, 2 yuan less for car kind 1
        JsonObject table = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("pricing").getAsJsonObject("0571");
        JsonObject cheaper = table.getAsJsonArray("normal").get(1).getAsJsonObject().deepCopy();
        cheaper.addProperty("base", cheaper.get("base").getAsDouble() - 2);
        cheaper.addProperty("minimum", cheaper.get("minimum").getAsDouble() - 2);
        table.getAsJsonArray("discount").set(1, cheaper);
        backend.server.setPricing("0571", table);
        driverOnDutyAt(NEAR);
        open();
        searchDestination();
        assertEquals(View.VISIBLE, view.findViewById(R.id.se).getVisibility());
        RecyclerView options = view.findViewById(R.id.e3);
        BackendRule.firstRow(options);
        assertEquals("(已优惠2.00元)", BackendRule.text(options.getChildAt(1), R.id.rr)); // the saving, kind 1
        // the pickup estimate: the nearest driver's route to the pickup, on the pickup marker (until
        // then it shows the pickup's name)
        BackendRule.await(() -> String.valueOf(booking.pickupPlace.getMarker().getTitle()).endsWith("后出发"));

        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> !RideRequest.loadRideRequest().requestId.isEmpty());
        String rid = RideRequest.loadRideRequest().requestId;
        JsonObject onServer = backend.server.ride(rid);
        assertEquals(rider.uid, onServer.get("p_id").getAsString());
        assertEquals(30.246810, onServer.get("sre_lat").getAsDouble(), 1e-6);
        assertTrue(onServer.get("e_dist").getAsDouble() > 0);
        assertTrue(onServer.get("ep_dist").getAsInt() > 100 && onServer.get("ep_dist").getAsInt() < 1000);
        assertEquals(AppUtils2.formatDurationShort(onServer.get("ep_time").getAsInt(), host) + "后出发",
                booking.pickupPlace.getMarker().getTitle());
        assertEquals(View.VISIBLE, view.findViewById(R.id.z7).getVisibility());
        assertEquals(driver.uid, onServer.get("offered_to").getAsString());
        assertTrue(pushed(driver.uid, 1));

        backend.call(driver, "POST", "ride/onroute/driver_ack/120.1660/30.2600", "{id:'" + rid + "',status:10}");
        deliver(lastPush(rider.uid, 10));
        BackendRule.await(() -> current() instanceof RiderMapFragment);
        assertEquals(10, (int) RideRequest.loadRideRequest().status);
        assertEquals(driver.uid, RideRequest.loadRideRequest().driverId);
    }

    @Test
    public void aCityTableWithoutTheDefaultKindStillEstimatesTheRouteAndBooks() throws Exception {
        // the city's table has car kind 1 only; the app's own estimate is of kind 0
        JsonObject table = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("pricing").getAsJsonObject("0571");
        table.getAsJsonArray("normal").remove(0);
        table.getAsJsonArray("discount").remove(0);
        backend.server.setPricing("0571", table);
        open();
        BackendRule.await(() -> CouponCache.getInstance().pricings.containsKey("0571"));
        searchDestination(); // the route found, the estimate is made
        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> !RideRequest.loadRideRequest().requestId.isEmpty());
        JsonObject onServer = backend.server.ride(RideRequest.loadRideRequest().requestId);
        assertTrue(onServer.get("e_dist").getAsDouble() > 0); // the estimate's route went with it
    }

    @Test
    public void withoutADestinationNothingIsRequestedAndTheHistoryBringsItBack() throws Exception {
        open();
        searchDestination();
        double lat = booking.destinationPlace.position.latitude;
        view.findViewById(R.id.dr).performClick(); // reset
        assertNull(booking.destinationPlace);
        assertEquals(View.GONE, view.findViewById(R.id.se).getVisibility());
        view.findViewById(R.id.sp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RideRequest.loadRideRequest().requestId.isEmpty());
        assertEquals(View.GONE, view.findViewById(R.id.z7).getVisibility());
        assertEquals(404, myRideAnswer()); // the rider has no ride on the server

        view.findViewById(R.id.m3).performClick();
        RecyclerView list = view.findViewById(R.id.r6);
        assertEquals(2, list.getAdapter().getItemCount()); // the earlier pickup and destination
        BackendRule.firstRow(list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lat, booking.destinationPlace.position.latitude, 1e-6);
        assertEquals(View.VISIBLE, view.findViewById(R.id.se).getVisibility());
    }

    @Test
    public void aPlaceSearchThatKeepsTimingOutIsRetriedFourTimesThenSaysSo() throws Exception {
        open();
        view.findViewById(R.id.m3).performClick();
        ((EditText) view.findViewById(R.id.r8)).setText("云帆");
        BackendRule.await(() -> ((RecyclerView) view.findViewById(R.id.r6)).getAdapter().getItemCount() > 0);
        int toasts = ShadowToast.shownToastCount();
        for (int timeout = 0; timeout < 4; timeout++) {
            booking.placeListLayout.onPoiSearched(null, 1802); // the search SDK's timeout, answered by a retry
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
        booking.placeListLayout.onPoiSearched(null, 1802);
        assertEquals(host.getString(R.string.p9), lastToast());
    }

    @Test
    public void aPlaceRowReusedForAPlaceWithoutSubPlacesShowsNoneOfTheOnesBefore() {
        PlaceListItem station = place("杭州东站");
        station.children.add(place("南广场出租车点"));
        List<PlaceListItem> places = new ArrayList<>(Collections.singletonList(station));
        Activity activity = Robolectric.setupActivity(Activity.class);
        PlaceAdapter adapter = new PlaceAdapter(activity, places, null);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlaceAdapter.PlaceViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        RecyclerView subPlaces = row.rootView.findViewById(R.id.j0);
        assertEquals(1, subPlaces.getAdapter().getItemCount());
        places.set(0, place("湖滨银杏咖啡馆")); // the next search's list, bound to the recycled row
        adapter.onBindViewHolder(row, 0);
        assertNull(subPlaces.getAdapter());
    }

    @Test
    public void aCancelAfterADriverTookTheRidePastTheFreeTimeCostsTheFee() throws Exception {
        backend.server.cancelFreeMillis = 0;
        String rid = requestedAndTaken();
        cancelWhileWaiting();
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 40);
        JsonObject cancelled = backend.server.ride(rid);
        assertEquals(40, cancelled.get("status").getAsInt());
        int fee = cancelled.get("f_c").getAsInt();
        assertTrue(fee > 0);
        assertEquals(-fee / 100.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(fee / 100.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
        assertTrue(pushed(driver.uid, 40));
        assertEquals(View.GONE, view.findViewById(R.id.z7).getVisibility());
        assertTrue(current() instanceof RiderMainFragment);
    }

    @Test
    public void aCancelTheServerRefusesOnceTheTripStartedLeavesTheRideUncancelled() throws Exception {
        String rid = requestedAndTaken();
        backend.call(driver, "POST", "ride/onroute/trip_starts", "{id:'" + rid + "'}"); // and starts the trip
        cancelWhileWaiting();
        BackendRule.await(() -> host.getString(R.string.ox).equals(lastToast()));
        assertEquals(21, backend.server.ride(rid).get("status").getAsInt());
        assertEquals(1, (int) RideRequest.loadRideRequest().status);
    }

    @Test
    public void aRequestThatGetsNoAnswerSaysSoAndShowsTheOrderPanelAgain() throws Exception {
        open();
        searchDestination();
        backend.stopServer();
        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> view.findViewById(R.id.z7).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.se).getVisibility());
        // said along with the client's own "call failed" toasts
        assertTrue(shadowOf(backend.app).getShownToasts().stream().anyMatch(t -> host.getString(R.string.p6).equals(firstText(t.getView()))));
    }

    @Test
    public void aRefusedRequestSaysWhyAndShowsTheRideTheRiderAlreadyHas() throws Exception {
        String rid = backend.ride(rider, driver, 10);
        open();
        searchDestination();
        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> host.getString(R.string.jz).equals(lastToast()));
        assertNull(booking.destinationPlace);
        // the app reads the rider's ride again and shows it
        BackendRule.await(() -> current() instanceof RiderMapFragment);
        assertEquals(rid, RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void aScheduledTimeIsSentWithTheRequestAndTheRideBooked() throws Exception {
        open();
        view.findViewById(R.id.lv).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        scrollOneDown(picker, R.id.fp); // tomorrow, at the hour and minute shown
        picker.findViewById(R.id.db).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long time = booking.scheduledTime;
        assertTrue(time > System.currentTimeMillis() + 23 * 3_600_000L);
        assertEquals(DateFormats.PICKUP_TIME.format(new Date(time)),
                ((TextView) view.findViewById(R.id.nj)).getText().toString());

        searchDestination();
        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> !EventPoster.findNextRide().requestId.isEmpty());
        RideRequest booked = EventPoster.findNextRide();
        assertEquals(time, backend.server.ride(booked.requestId).get("srs_time").getAsLong());
        assertTrue(RideRequest.loadRideRequest().requestId.isEmpty());
        assertEquals(host.getString(R.string.br), lastToast());
    }

    @Test
    public void aScannedRideCodeRequestsTheDriverItNames() throws Exception {
        driverOnDutyAt(FAR);
        open();
        scan("https://ark.ralravio.ca/qr/" + driver.uid);
        BackendRule.await(() -> !RideRequest.loadRideRequest().requestId.isEmpty());
        JsonObject onServer = backend.server.ride(RideRequest.loadRideRequest().requestId);
        assertEquals(driver.uid, onServer.get("d_id").getAsString());
        assertEquals("待定", onServer.get("sre_place").getAsString());
        assertEquals(30.258520, onServer.get("sre_lat").getAsDouble(), 1e-6);
        assertEquals(driver.uid, onServer.get("offered_to").getAsString());
        assertTrue(pushed(driver.uid, 1));
    }

    @Test
    public void aScannedCrossCityCodeOpensTheCrossCityOrderWhichLeftUnpaidKeepsNoBookingBack() throws Exception {
        open();
        // the fix's pricing and city report are answered before the scan: each answer saves the
        // settings it loaded when it was sent
        BackendRule.await(() -> CouponCache.getInstance().pricings.containsKey("0571")
                && backend.server.user(rider.uid).has("city"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        scan("{\"code\":\"0571\",\"type\":2}");
        RideRequest ccr = RideRequest.loadCcrRequest();
        assertEquals("0571", ccr.srsCity);
        assertEquals(2, (int) ccr.rideType);
        assertEquals("rider_ccr_order", LocalSettings.load().ionicIndex);
        assertEquals(CordovaWebViewActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(404, myRideAnswer()); // the rider has no ride on the server

        backend.call(rider, "POST", "ride/ccr/order", "{srs_city:'0571',ride_type:2}"); // the page's order, not paid
        searchDestination();
        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> !RideRequest.loadRideRequest().requestId.isEmpty());
    }

    // ---- steps ----

    /** A ride booked from the screen near the driver on duty, who takes it while the rider waits; its id. */
    private String requestedAndTaken() throws Exception {
        driverOnDutyAt(NEAR);
        open();
        searchDestination();
        view.findViewById(R.id.sp).performClick();
        BackendRule.await(() -> !RideRequest.loadRideRequest().requestId.isEmpty());
        String rid = RideRequest.loadRideRequest().requestId;
        backend.call(driver, "POST", "ride/onroute/driver_ack/120.1660/30.2600", "{id:'" + rid + "',status:10}");
        return rid;
    }

    /** The rider, still waiting on the screen, cancels and confirms. */
    private void cancelWhileWaiting() {
        view.findViewById(R.id.dt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The rider's home, opened as the role picker does; the booking screen waits for the first fix. */
    private void open() throws Exception {
        host = Robolectric.buildActivity(RiderMainActivity.class).setup().get();
        booking = (RiderMainFragment) current();
        view = booking.getView();
        assertEquals(host.getString(R.string.bq), host.titleView.getText().toString());
        BackendRule.await(() -> booking.myLocation != null);
    }

    private Fragment current() {
        return host.getSupportFragmentManager().findFragmentById(R.id.rider_container);
    }

    /** The destination typed in the place search and its first result tapped; the fares load. */
    private void searchDestination() throws Exception {
        view.findViewById(R.id.m3).performClick();
        ((EditText) view.findViewById(R.id.r8)).setText("云帆");
        RecyclerView results = view.findViewById(R.id.r6);
        BackendRule.await(() -> results.getAdapter().getItemCount() > 0);
        BackendRule.firstRow(results).performClick();
        BackendRule.await(() -> view.findViewById(R.id.sp).isEnabled()
                && view.findViewById(R.id.se).getVisibility() == View.VISIBLE);
    }

    private static PlaceListItem place(String title) {
        PlaceListItem place = new PlaceListItem();
        place.title = title;
        place.subtitle = title;
        return place;
    }

    /** The scan button, answered on the scanner's own screen by typing the code, its result handed back. */
    private void scan(String code) {
        view.findViewById(R.id.k3).performClick();
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        ManualScanActivity scanner = Robolectric.buildActivity(ManualScanActivity.class, started).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(1)).setText(code);
        ViewGroup buttons = (ViewGroup) layout.getChildAt(2);
        ((Button) buttons.getChildAt(1)).performClick();
        assertTrue(scanner.isFinishing());
        shadowOf(host).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A wheel in a dialog turned by one row, as a flick does (the dialog is laid out at a phone's size first). */
    private static void scrollOneDown(Dialog dialog, int wheel) {
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
        NumberPicker picker = dialog.findViewById(wheel);
        int before = picker.getValue();
        picker.smoothScroll(true, 1);
        for (int i = 0; i < 50 && picker.getValue() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            picker.computeScroll();
        }
        assertEquals(before + 1, picker.getValue());
    }

    /** The driver's app's location post while on duty (the tracking service's elapsed time > 0). */
    private void driverOnDutyAt(String latLng) throws Exception {
        String[] at = latLng.split(",");
        backend.call(driver, "POST", "gps_data/driverv2", "{lat:" + at[0] + ",lng:" + at[1] + ",time:60,plate:'浙A12345'}");
    }

    /** A push as it reaches the app: through its push handler, as the push channel hands it on. */
    private void deliver(RecordingPusher.Push push) {
        new PushNotificationHandler().handlePushMessage(backend.app, push.message.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean pushed(String uid, int type) {
        return lastPush(uid, type) != null;
    }

    private RecordingPusher.Push lastPush(String uid, int type) {
        RecordingPusher.Push found = null;
        for (RecordingPusher.Push push : ((RecordingPusher) backend.server.getPusher()).to(uid)) {
            if (push.type() == type) {
                found = push;
            }
        }
        return found;
    }

    /** The server's answer code to the rider's own ride query. */
    private int myRideAnswer() throws Exception {
        Request request = new Request.Builder().url(backend.server.baseUrl() + "ride/request/my_ride")
                .header("uid", rider.uid).header("sid", rider.sid).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }

    /** The latest toast's text: the first text in its view (the app's toasts have their own views). */
    private static String lastToast() {
        return ShadowToast.getLatestToast() == null ? "" : firstText(ShadowToast.getLatestToast().getView());
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }
}
