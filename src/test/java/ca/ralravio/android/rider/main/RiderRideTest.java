package ca.ralravio.android.rider.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import java.time.Duration;
import java.util.List;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.ArkPartnerApplication;
import ca.ralravio.android.common.ButtonWIthPanGesture;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.librarymain.payment.CouponsActivity;
import ca.ralravio.android.librarymain.payment.TripFarePointItem;
import ca.ralravio.android.librarymain.payment.UsePointsForRideActivity;
import ca.ralravio.android.server.RecordingPusher;

/**
 * J66-J68: the rider's current ride in the rider home (RiderMainActivity, which picks the screen
 * by the ride the app's status check fetches) against the backend replacement: the driver's car
 * and ETA on the map, the driver's card (J63) calling him and the rider's place sent up; a cancel
 * with its fee; a fixed price paid during the trip; paying from the balance or through Alipay
 * (unpaid, then paid); rating the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class RiderRideTest {
    @Rule public BackendRule backend = new BackendRule();
    private User driver;
    private User rider;
    private RiderMainActivity screen;
    private String rid;

    @Before
    public void signIn() throws Exception {
        driver = backend.signIn("13500135020");
        rider = backend.signIn("13900139020"); // the app's user
        System.setProperty("amap.location", "30.2510,120.2000");
    }

    @After
    public void tearDown() {
        System.clearProperty("amap.location");
        LocationTracker.lastLatLng = null;
        PayTask.setNextResultStatus(null);
    }

    @Test
    public void theMapShowsTheDriversEtaAndSendsTheRidersPlace() throws Exception {
        rid = backend.ride(rider, driver, 10);
        backend.call(driver, "POST", "gps_data/driverv2", "{lat:30.2700,lng:120.2000,time:5}"); // 2.2 km away
        open();
        BackendRule.await(() -> !text(R.id.z5).isEmpty());
        assertTrue(text(R.id.z5), text(R.id.z5).matches("\\d+.*"));
        BackendRule.await(() -> {
            try {
                return backend.call(driver, "GET", "gps_data/rider/" + rid, null).contains("30.251");
            } catch (AssertionError notYet) { // 404 until the rider's place came
                return false;
            }
        });
        assertEquals(30.251, JsonParser.parseString(backend.call(driver, "GET", "gps_data/rider/" + rid, null))
                .getAsJsonObject().get("lat").getAsDouble(), 1e-6);

        // a cross-city code scanned on the map: read as the booking screen reads it, its order page opens
        screen.findViewById(R.id.k3).performClick();
        ((O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.ResultRelay) screen.getFragmentManager().findFragmentByTag("scan_result_relay"))
                .onActivityResult(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.REQUEST_CODE, O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.RESULT_SUCCESS,
                        new Intent().putExtra("INTENT_KEY_RESULT_SUCCESS", "{\"code\":\"330100\",\"type\":\"3\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("330100", RideRequest.loadCcrRequest().srsCity);
        assertEquals(3, (int) RideRequest.loadCcrRequest().fTime);
        assertEquals("rider_ccr_order", LocalSettings.load().ionicIndex);
        assertTrue(started(CordovaWebViewActivity.class));
    }

    @Test
    public void theDriversCardOnTheMapShowsTheDriverAndCallsHim() throws Exception {
        rid = backend.ride(rider, driver, 10);
        JsonObject ride = backend.server.ride(rid); // the driver's name and score: no call sets them
        ride.addProperty("d_name", "王五");
        ride.addProperty("d_score", "4.9");
        backend.server.addRide(ride);
        open();
        BackendRule.await(() -> "王师傅".equals(text(R.id.driver_name)));
        assertEquals("4.90", text(R.id.driver_rating));
        screen.findViewById(R.id.layout_contact_driver).performClick();
        Intent[] dial = {null};
        BackendRule.await(() -> (dial[0] = dial[0] != null ? dial[0] : shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        assertEquals("tel:" + driver.number, dial[0].getDataString());
    }

    @Test
    public void aFixedPriceTheDriverSetsOnTheTripIsPaidAtOnce() throws Exception {
        backend.server.credit(rider.uid, 50);
        openRide(21);
        View pay = screen.findViewById(R.id.m4);
        assertEquals(View.GONE, pay.getVisibility());
        backend.call(driver, "POST", "ride/payment/fixed_price", "{id:'" + rid + "',f_fix:3000}");
        deliver(85);
        BackendRule.await(() -> pay.getVisibility() == View.VISIBLE);
        pay.performClick();
        assertTrue(current() instanceof PaymentFragment);
        assertEquals(rid, RideRequest.loadPaymentRequest().requestId);
        ((View) screen.findViewById(R.id.layout_wallet)).performClick();
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> backend.server.ride(rid).get("pay_status").getAsInt() == 32);
        assertEquals(21, backend.server.ride(rid).get("status").getAsInt()); // the trip goes on
        assertEquals(50 - 30.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        // the map stays until the trip has ended, also once the status check read the paid ride
        assertTrue(current() instanceof RiderMapFragment);
        ((ArkPartnerApplication) backend.app).refreshRideStatus(-1);
        BackendRule.await(() -> RideRequest.loadRideRequest().payStatus == 32);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof RiderMapFragment);
    }

    @Test
    public void aCancelAfterTheFreeTimePaysTheDriverTheFee() throws Exception {
        backend.server.cancelFreeMillis = 0;
        openRide(10);
        swipe(R.id.d2);
        answer(DialogInterface.BUTTON_POSITIVE);
        BackendRule.await(() -> dialogMessage().contains("¥5.00"));
        answer(DialogInterface.BUTTON_POSITIVE);
        BackendRule.await(() -> backend.server.ride(rid).get("status").getAsInt() == 40);
        assertEquals(500, backend.server.ride(rid).get("f_c").getAsInt());
        assertEquals(-5.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(5.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    public void aFareTheBalanceCoversIsSettledByTheServerAndTheDriverRated() throws Exception {
        backend.server.credit(rider.uid, 50);
        openRide(30);
        JsonObject fare = backend.server.ride(rid);
        assertTrue(current() instanceof PaymentFragment);
        ((View) screen.findViewById(R.id.layout_wallet)).performClick();
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> current() instanceof CheckoutFragment);
        assertEquals(32, backend.server.ride(rid).get("status").getAsInt());
        assertEquals(50 - fare.get("f_total").getAsInt() / 100.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(fare.get("fd_total").getAsInt() / 100.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
        // the home's status check after the payment app's switch: the paid ride stays until rated
        ((ArkPartnerApplication) backend.app).refreshRideStatus(-1);
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 32);
        assertTrue(current() instanceof CheckoutFragment);

        // J67: the second option with a note
        screen.findViewById(R.id.da).performClick();
        ((EditText) screen.findViewById(R.id.q1)).setText("车内有烟味");
        screen.findViewById(R.id.va).performClick();
        BackendRule.await(() -> current() instanceof RiderMainFragment);
        assertEquals(2, backend.server.ride(rid).get("rating").getAsInt());
        assertEquals("车内有烟味", backend.server.ride(rid).get("rating_note").getAsString());
    }

    @Test
    public void anAlipayPaymentLeftUnpaidIsRecordedFailedAndAPaidOneAsPaying() throws Exception {
        openRide(30);
        screen.findViewById(R.id.layout_alipay).performClick();
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> order() != null && "failed".equals(order().get("status").getAsString()));
        assertEquals(backend.server.ride(rid).get("f_total").getAsInt() / 100.0, order().get("amount").getAsDouble(), 1e-9);
        assertEquals(30, backend.server.ride(rid).get("status").getAsInt());
        assertTrue(current() instanceof PaymentFragment);

        PayTask.setNextResultStatus("9000");
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> backend.server.ride(rid).get("pay_status").getAsInt() == 31);
        assertEquals("paying", order().get("status").getAsString());
        assertEquals(10, LocalSettings.load().paymentMethod);
    }

    @Test
    public void aPaidRideEarnsPointsAndACouponThatTheNextRideUses() throws Exception {
        backend.server.credit(rider.uid, 50);
        openRide(30);
        int first = backend.server.ride(rid).get("f_total").getAsInt();
        ((View) screen.findViewById(R.id.layout_wallet)).performClick();
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> current() instanceof CheckoutFragment);  // from the balance: a point a whole yuan, the ¥5 coupon
        rid = backend.ride(rider, driver, 30);
        int second = backend.server.ride(rid).get("f_total").getAsInt();
        ActivityController<RiderMainActivity> home = Robolectric.buildActivity(RiderMainActivity.class).setup();
        screen = home.get();
        screen.refreshRideUi();                                         // the home's own status check ran for the first ride a moment ago
        BackendRule.await(() -> rid.equals(RideRequest.loadRideRequest().requestId) && current() instanceof PaymentFragment);
        assertEquals("-¥5.00", BackendRule.text(row("优惠券"), R.id.item_value));
        row("优惠券").performClick();
        Activity coupons = Robolectric.buildActivity(CouponsActivity.class, next(CouponsActivity.class)).setup().get();
        assertEquals("¥5.00", BackendRule.text(BackendRule.firstRow(coupons.findViewById(R.id.coupon_list)), R.id.value));

        BackendRule.await(() -> User.getInstance().getTotalPts() == first / 100);
        row("积分抵扣").performClick();
        Activity points = Robolectric.buildActivity(UsePointsForRideActivity.class, next(UsePointsForRideActivity.class)).setup().get();
        assertEquals("usable " + first / 100, BackendRule.text(points, R.id.points_limit));
        ((EditText) points.findViewById(R.id.points_amount)).setText("10");
        points.findViewById(R.id.confirm).performClick();
        home.pause().resume();
        assertEquals(String.format("¥%.2f", (second - 500 - 100) / 100.0), text(R.id.total_price));
        screen.findViewById(R.id.pay).performClick();                   // the wallet as last time
        BackendRule.await(() -> backend.server.ride(rid).get("status").getAsInt() == 32);
        assertEquals((5000 - first - second + 600) / 100.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(first / 100 - 10 + (second - 600) / 100, backend.server.user(rider.uid).getAsJsonObject("pts").get("ark").getAsInt());
        assertEquals(0, backend.server.user(rider.uid).getAsJsonArray("coupons").size());
    }

    // ---- the steps ----

    /** A ride of the two through the server's flow to the status, opened. */
    private void openRide(int status) throws Exception {
        rid = backend.ride(rider, driver, status);
        open();
    }

    /** The rider home opens and its status check (1 s after the resume) fetches the ride. */
    private void open() throws Exception {
        screen = Robolectric.buildActivity(RiderMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BackendRule.await(() -> rid.equals(RideRequest.loadRideRequest().requestId));
    }

    /** The last push of that type to the rider, as the push channel hands it to the app's handler. */
    private void deliver(int type) {
        List<RecordingPusher.Push> pushes = ((RecordingPusher) backend.server.getPusher()).to(rider.uid);
        pushes.removeIf(push -> push.type() != type);
        new PushNotificationHandler().handlePushMessage(backend.app, pushes.get(pushes.size() - 1).message.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean started(Class<?> cls) {
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The payment screen's deduction row with the label. */
    private View row(String label) {
        ViewGroup rows = screen.findViewById(R.id.fare_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TripFarePointItem && BackendRule.text(rows.getChildAt(i), R.id.item_label).startsWith(label)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private Intent next(Class<?> cls) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(cls.getName())) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    private Fragment current() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.rider_container);
    }

    private JsonObject order() {
        return backend.server.order(ca.ralravio.android.PaymentInfo.load().tid);
    }

    private void swipe(int id) {
        ButtonWIthPanGesture button = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 600, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 600, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
