package ca.ralravio.android.rider.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
import ca.ralravio.android.rider.trip_history.TripHistoryActivity;
import ca.ralravio.android.rider.trip_history.TripHistoryDetailsActivity;
import ca.ralravio.android.server.RecordingPusher;

/**
 * J66-J68: the rider's current ride in the rider home (RiderMainActivity, which picks the screen
 * by the ride the app's status check fetches) against the backend replacement: the driver's car
 * and ETA on the map, the driver's card (J63) calling him and the rider's place sent up; a cancel
 * with its fee; a fixed price paid during the trip; paying from the balance or through Alipay
 * (unpaid, then paid, settled by the provider's notice), points and coupons up to the fare;
 * rating the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class RiderRideTest {
    @Rule public BackendRule backend = new BackendRule();
    private User driver;
    private User rider;
    private RiderMainActivity screen;
    private ActivityController<RiderMainActivity> home;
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

        // back from the background, the 30 s refresh (run here as its timer runs it) draws the route again
        home.pause().resume();
        RiderMapFragment map = (RiderMapFragment) current();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setField(map, "currentPath", null);
        ReflectionHelpers.setField(map, "lastRouteTime", 0L);
        ReflectionHelpers.callInstanceMethod(map, "refreshRoute");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ReflectionHelpers.getField(map, "currentPath"));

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
        backend.call(driver, "POST", "driver_register", "{name:'王建国'}"); // the name he registered under
        rid = backend.ride(rider, driver, 10);
        JsonObject ride = backend.server.ride(rid); // the driver's score: no call sets it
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
        BackendRule.await(() -> current() instanceof RiderMapFragment);
        RideRequest paid = RideRequest.loadRideRequest();
        paid.driverNumber = ""; // the server's copy brings it back
        paid.saveRide();
        ((ArkPartnerApplication) backend.app).refreshRideStatus(-1);
        BackendRule.await(() -> !RideRequest.loadRideRequest().driverNumber.isEmpty());
        assertEquals(32, (int) RideRequest.loadRideRequest().payStatus);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof RiderMapFragment);
        // at the trip's end a toll of ¥1 is owed alone: paid on the rider's payment screen
        backend.call(driver, "POST", "ride/onroute/trip_ends", "{id:'" + rid + "',rre_lat:30.26,rre_lng:120.21}");
        backend.call(driver, "POST", "ride/payment/confirm", "{id:'" + rid + "',fd_toll:100}");
        deliver(30);
        BackendRule.await(() -> current() instanceof PaymentFragment);
        assertEquals("¥1.00", text(R.id.total_price));                 // the toll owed, not the whole fare
        assertTrue(((CheckBox) screen.findViewById(R.id.checkbox_wallet)).isChecked()); // the method last used
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> backend.server.ride(rid).get("status").getAsInt() == 32);
        assertEquals(50 - 31.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    public void pointsAndACouponPayPartOfAFixedPricePaidDuringTheTrip() throws Exception {
        backend.server.credit(rider.uid, 100);
        String earlier = backend.ride(rider, driver, 30);
        backend.call(rider, "POST", "ride/payment/pay/xm", "{id:'" + earlier + "',payment_method:1000}"); // a point a yuan, the ¥5 coupon
        double fare = backend.server.ride(earlier).get("f_total").getAsInt() / 100.0;
        openRide(21);
        backend.call(driver, "POST", "ride/payment/fixed_price", "{id:'" + rid + "',f_fix:3000}");
        deliver(85);
        BackendRule.await(() -> screen.findViewById(R.id.m4).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.m4).performClick();
        BackendRule.await(() -> User.getInstance().getTotalPts() == (int) fare);
        usePoints(home, "10");
        assertEquals("¥24.00", text(R.id.total_price));                // ¥30 less the coupon and ¥1 of points
        ((View) screen.findViewById(R.id.layout_wallet)).performClick();
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> backend.server.ride(rid).get("pay_status").getAsInt() == 32);
        assertEquals(100 - fare - 24.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals((int) fare - 10 + 24, backend.server.user(rider.uid).getAsJsonObject("pts").get("ark").getAsInt());
        // a ¥1 toll at the trip's end, paid from the wallet: the ride's details show what both payments used
        backend.call(driver, "POST", "ride/onroute/trip_ends", "{id:'" + rid + "',rre_lat:30.26,rre_lng:120.21}");
        backend.call(driver, "POST", "ride/payment/confirm", "{id:'" + rid + "',fd_toll:100}");
        deliver(30);
        BackendRule.await(() -> current() instanceof PaymentFragment);
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> backend.server.ride(rid).get("status").getAsInt() == 32);
        assertEquals(100 - fare - 25.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        Activity details = lastTripDetails();
        assertEquals("-¥1.00", BackendRule.text(row(details, "积分抵扣"), R.id.item_value));
        assertEquals("-¥5.00", BackendRule.text(row(details, "优惠券"), R.id.item_value));
        assertEquals("(¥25.00)", BackendRule.text(details, R.id.wallet_balance));
        assertEquals("¥25.00", BackendRule.text(details, R.id.total_price));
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
        AtomicBoolean answered = new AtomicBoolean(); // its answer redraws the views
        LocalBroadcastManager.getInstance(backend.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered.set(true);
            }
        }, new IntentFilter("INTENT_UPDATE_VIEWS"));
        ((ArkPartnerApplication) backend.app).refreshRideStatus(-1);
        BackendRule.await(answered::get);
        assertEquals(32, (int) RideRequest.loadRideRequest().status);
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
    public void anAlipayPaymentLeftUnpaidIsRecordedFailedAndAPaidOneIsPaidOnceWhenTheProviderSaysSo() throws Exception {
        backend.server.credit(rider.uid, 50);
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
        ((View) screen.findViewById(R.id.layout_wallet)).performClick();   // the wallet pays it again: refused
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> screen.getString(R.string.qk).equals(lastToast()));
        assertEquals(50.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);

        backend.server.paid(order().get("id").getAsString());               // the provider's notice
        assertEquals(32, backend.server.ride(rid).get("status").getAsInt());
        assertEquals(backend.server.ride(rid).get("fd_total").getAsInt() / 100.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
        deliver(33);
        assertEquals(32, (int) RideRequest.loadPaymentRequest().payStatus);
    }

    @Test
    public void aPaidRideEarnsPointsAndACouponThatTheNextRideUsesUpToItsFare() throws Exception {
        backend.server.credit(rider.uid, 50);
        backend.server.setPricing("0571", comfortFare(40));
        openRide(30);
        ((View) screen.findViewById(R.id.layout_wallet)).performClick();
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> current() instanceof CheckoutFragment);  // ¥40 from the balance: a point a whole yuan, the ¥5 coupon
        backend.server.setPricing("0571", comfortFare(8));
        rid = backend.ride(rider, driver, 30);
        ActivityController<RiderMainActivity> home = Robolectric.buildActivity(RiderMainActivity.class).setup();
        screen = home.get();
        screen.refreshRideUi();                                         // the home's own status check ran for the first ride a moment ago
        BackendRule.await(() -> rid.equals(RideRequest.loadRideRequest().requestId) && current() instanceof PaymentFragment);
        assertEquals("-¥5.00", BackendRule.text(row(screen, "优惠券"), R.id.item_value));
        row(screen, "优惠券").performClick();
        Activity coupons = Robolectric.buildActivity(CouponsActivity.class, next(CouponsActivity.class)).setup().get();
        assertEquals("¥5.00", BackendRule.text(BackendRule.firstRow(coupons.findViewById(R.id.coupon_list)), R.id.value));

        BackendRule.await(() -> User.getInstance().getTotalPts() == 40);
        usePoints(home, "40");
        assertEquals("¥-1.00", text(R.id.total_price));                 // ¥9 of points and coupon on ¥8: refused
        screen.findViewById(R.id.pay).performClick();                   // the wallet as last time
        BackendRule.await(() -> screen.getString(R.string.dr).equals(lastToast()));
        usePoints(home, "30");
        screen.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> backend.server.ride(rid).get("status").getAsInt() == 32);
        assertEquals(10.0, backend.server.user(rider.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(40 - 30, backend.server.user(rider.uid).getAsJsonObject("pts").get("ark").getAsInt());
        assertEquals(0, backend.server.user(rider.uid).getAsJsonArray("coupons").size());
        // its details in the trip history show the points it used
        assertEquals("积分抵扣 (30)", BackendRule.text(row(lastTripDetails(), "积分抵扣"), R.id.item_label));
    }

    // ---- the steps ----

    /** A ride of the two through the server's flow to the status, opened. */
    private void openRide(int status) throws Exception {
        rid = backend.ride(rider, driver, status);
        open();
    }

    /** The rider home opens and its status check (1 s after the resume) fetches the ride. */
    private void open() throws Exception {
        home = Robolectric.buildActivity(RiderMainActivity.class).setup();
        screen = home.get();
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

    /** The details of the newer of the rider's two trips, opened from the trip history (the newest trip last). */
    private Activity lastTripDetails() throws Exception {
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView trips = history.findViewById(R.id.y8);
        BackendRule.await(() -> trips.getAdapter().getItemCount() == 2);
        BackendRule.firstRow(trips);
        trips.getChildAt(1).performClick();
        return Robolectric.buildActivity(TripHistoryDetailsActivity.class).setup().get();
    }

    /** The points the rider types on the points screen the payment's row opens. */
    private void usePoints(ActivityController<RiderMainActivity> home, String count) {
        row(screen, "积分抵扣").performClick();
        Activity points = Robolectric.buildActivity(UsePointsForRideActivity.class, next(UsePointsForRideActivity.class)).setup().get();
        ((EditText) points.findViewById(R.id.points_amount)).setText(count);
        points.findViewById(R.id.confirm).performClick();
        home.pause().resume();
    }

    /** The city's pricing: a comfort ride costs the base alone. */
    private static JsonObject comfortFare(double base) {
        return JsonParser.parseString("{normal:[{car_type:1,base:" + base + "}],discount:[]}").getAsJsonObject();
    }

    /** The payment view's deduction row with the label. */
    private View row(Activity in, String label) {
        ViewGroup rows = in.findViewById(R.id.fare_container);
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

    private static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
