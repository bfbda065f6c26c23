/*
 * Drives the fuel screens end to end under Robolectric against the BackendRule server. Each test
 * starts from the driver home or the pump-side fill form. It follows the intents the app starts by
 * way of opened(), builds the next activity from that intent, and checks views, the locally saved
 * GasTransaction and the server's records. The helpers chain in the app's own order: stations()
 * opens the list, fillAtThePump() waits for the list to open the form, pay() fills it and opens
 * the payment screen, and payFromTheBalance() pays and waits for status 2. The shared static state
 * (the amap.location property, LocationTracker.lastLatLng and the next PayTask result) is reset
 * after every test.
 */
package ca.ralravio.android.ark.gas_stations;

import static ca.ralravio.android.BackendRule.await;
import static ca.ralravio.android.BackendRule.firstRow;
import static ca.ralravio.android.BackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alipay.sdk.app.PayTask;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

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

import java.time.Duration;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.librarymain.payment.CouponsActivity;
import ca.ralravio.android.librarymain.payment.UseArkGasCoinsActivity;
import ca.ralravio.android.librarymain.payment.UsePointsActivity;
import ca.ralravio.android.librarymain.wallet.WalletActivity;

/**
 * J33-J36 and J38, fuel, against BackendServer: the driver home opens the nearby stations, a
 * station's details, the fill form, paying the order from the balance or through Alipay, and the
 * history of paid fills. Stations: stubs/server/gas_stations.json (中石化湖滨 at 30.2601,120.1702
 * sells #92 at 7.62 and #95 at 8.11 less 0.35 a litre).
 */
@RunWith(RobolectricTestRunner.class)
public class FuelTest {
    /**
     * Name the station rows, map details and forms are compared against; every list below is
     * sorted or placed so this station comes first.
     */
    private static final String HUBIN = "中石化中石化湖滨加油站";
    private static final String AT_HUBIN = "30.2602,120.1702";   // 11 m from the station
    private static final String AWAY = "30.2500,120.1800";       // 1.4 km from it

    /**
     * Each test gets its own server state through this rule; signIn() below makes the driver whose
     * uid the server lookups use.
     */
    @Rule public BackendRule backend = new BackendRule();
    private User driver;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test acts as a freshly signed-in driver with no balance,
        // coins or orders unless it credits them.
        driver = backend.signIn("13500135020");
    }

    @After
    public void tearDown() {
        // These three are static or process-wide, so without this reset one test's location, last
        // fix or Alipay result would leak into the next test.
        System.clearProperty("amap.location");
        LocationTracker.lastLatLng = null;
        PayTask.setNextResultStatus(null);
    }

    @Test
    public void theDriverHomeListsTheNearbyStationsAndOneIsChosenToFill() throws Exception {
        // From 1.4 km away the list still holds all five stations, and the stub station is
        // nearest.
        GasStationsActivity list = stations(AWAY);
        RecyclerView rows = list.findViewById(R.id.im);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals(HUBIN, text(firstRow(rows), R.id.pe));           // nearest first, #92 chosen
        list.findViewById(R.id.vm).performClick();                     // the map, a marker a station
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = list.findViewById(R.id.o6);
        // The marker's screen point comes from the map's own projection, so the tap lands on the
        // marker whatever the map's size or zoom.
        Point hubin = map.getMap().getProjection().toScreenLocation(new LatLng(30.2601, 120.1702));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hubin.x, hubin.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, hubin.x, hubin.y, 0));
        // A marker tap shows the details panel for that station, named in the same pe view the
        // rows use.
        assertEquals(View.VISIBLE, list.findViewById(R.id.n4).getVisibility());
        assertEquals(HUBIN, text(list, R.id.pe));

        list.findViewById(R.id.hz).performClick();                     // fill gas here
        // opened() fails the test unless the fill form was started, after skipping any other
        // screens started on the way.
        opened(FillGasActivity.class);
        // The chosen station is held in the GasStation singleton, which the fill form and the
        // saved order read from (see the s101 station id checked on the order later).
        assertEquals("s101", GasStation.getInstance().stationId);
    }

    @Test
    public void theMapChosenBeforeTheStationsCameShowsThemAndTheDriversPlace() throws Exception {
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        home.findViewById(R.id.hz).performClick();                     // no fix yet: the list locates him itself
        // Builds the list from the very intent the home started, so the list runs without any
        // location extra the home might have added.
        GasStationsActivity list = Robolectric.buildActivity(GasStationsActivity.class, opened(GasStationsActivity.class)).setup().get();
        list.findViewById(R.id.vm).performClick();                     // the map, before any station
        System.setProperty("amap.location", AWAY);                     // the fix comes on the retry, 5 s on
        // Advancing the clock 5 s lets the list's scheduled retry run; setting the property first
        // is what makes that retry find a place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RecyclerView rows = list.findViewById(R.id.im);
        await(() -> rows.getAdapter().getItemCount() > 0);
        MapView map = list.findViewById(R.id.o6);
        tap(map, new LatLng(30.2601, 120.1702));
        assertEquals(View.VISIBLE, list.findViewById(R.id.n4).getVisibility());
        assertEquals(HUBIN, text(list, R.id.pe));
        // The AWAY coordinates are the driver's own position; tapping that marker must not hide
        // the station details opened by the previous tap.
        tap(map, new LatLng(30.25, 120.18));                           // his place is a marker: the details stay
        assertEquals(View.VISIBLE, list.findViewById(R.id.n4).getVisibility());
    }

    @Test
    public void byPriceTheStationsAreInTheOrderOfTheirPricesAfterDiscount() throws Exception {
        GasStationsActivity list = stations(AWAY);
        list.findViewById(R.id.nv).performClick();
        // Item 4 of the sort dialog orders by the discounted price shown in rp; ro holds the
        // listed price and wl the discount line.
        choose(4);                                                      // sort by price
        RecyclerView rows = list.findViewById(R.id.im);
        View first = firstRow(rows);
        StringBuilder prices = new StringBuilder();
        // Only laid-out children are read, which here are all five rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            prices.append(text(rows.getChildAt(i), R.id.rp)).append(' ');
        }
        assertEquals("7.20 7.20 7.32 7.33 7.46 ", prices.toString()); // #92 less each station's discount
        assertEquals("中石化中石化钱江新城加油站", text(first, R.id.pe));
        // The cheapest after discount is 7.60 less 0.40, which is 7.20, ahead of the other 7.20
        // only by the list's own tie order.
        assertEquals("¥7.60", text(first, R.id.ro));
        assertEquals("方舟司机最高可享优惠¥0.40/升", text(first, R.id.wl));
    }

    @Test
    public void theDetailsShowTheChosenStationsAddressAndPrices() throws Exception {
        GasStationsActivity list = stations(AWAY);
        firstRow(list.findViewById(R.id.im)).performClick();
        // A row tap opens a choice dialog, and its item 2 opens the details screen rather than the
        // fill form.
        choose(2);
        Intent intent = opened(GasStationDetailsActivity.class);
        Activity details = Robolectric.buildActivity(GasStationDetailsActivity.class, intent).setup().get();
        assertEquals(HUBIN, text(details, R.id.xj));
        assertEquals("环城东路12号", text(details, R.id.station_details_address));
        // One line per fuel type, each as its type, two spaces and the price, in the station
        // file's order.
        assertEquals("#92  ¥7.62\n#95  ¥8.11\n#0  ¥7.28", text(details, R.id.station_details_prices));
    }

    @Test
    public void atThePumpTheFormOpensByItselfAndSavesTheOrder() throws Exception {
        // The form was opened by the list itself, so this test does no row click and no dialog
        // choice.
        FillGasActivity fill = fillAtThePump();
        assertEquals(HUBIN, text(fill, R.id.ik));
        fill.findViewById(R.id.rx).performClick();
        // Dialog items are zero-based, so item 1 is pump 2, which sells #95.
        choose(1);                                                      // pump 2, #95
        ((TextView) fill.findViewById(R.id.r_)).setText("浙A 12345");
        typeYuan(fill, "200");
        // pv saves the order and starts the payment screen; the assertions then read the saved
        // order through GasTransaction.create().
        fill.findViewById(R.id.pv).performClick();
        opened(GasPaymentActivity.class);
        GasTransaction order = GasTransaction.create();
        assertEquals("s101", order.stationId);
        assertEquals(2, (int) order.pump);
        assertEquals("#95", order.gasType);
        assertEquals(200, order.amount, 1e-9);
        // The plate was typed with a space and is saved without it, both on the order and as the
        // server's car key.
        assertEquals("浙A12345", order.plate);
        // The car is added on the server asynchronously, so await polls until the user record has
        // it.
        await(() -> backend.server.user(driver.uid).getAsJsonObject("cars").has("浙A12345"));
    }

    @Test
    public void anEmptyOrTooSmallAmountIsRefused() throws Exception {
        FillGasActivity fill = fillAtThePump();
        fill.findViewById(R.id.rx).performClick();
        choose(0);
        ((TextView) fill.findViewById(R.id.r_)).setText("浙A12345");
        // 0.05 yuan is below the form's minimum, so the yuan error qi is shown.
        typeYuan(fill, "0.05");
        fill.findViewById(R.id.pv).performClick();
        assertEquals(fill.getString(R.string.qi), lastToast());
        // Touching c0 switches the form to litres; an empty litre field gives the litre error qj
        // rather than qi.
        fill.findViewById(R.id.c0).dispatchTouchEvent(down());      // litres chosen, none typed
        fill.findViewById(R.id.pv).performClick();
        assertEquals(fill.getString(R.string.qj), lastToast());
        // typeYuan touches bz first, which switches back to yuan before the lone point is typed.
        typeYuan(fill, ".");                                          // a point alone is no amount
        fill.findViewById(R.id.pv).performClick();
        assertEquals(fill.getString(R.string.qi), lastToast());
        fill.findViewById(R.id.c0).dispatchTouchEvent(down());
        ((TextView) fill.findViewById(R.id.c0)).setText(".");
        fill.findViewById(R.id.pv).performClick();
        assertEquals(fill.getString(R.string.qj), lastToast());
        // After four refusals the order is still blank, so none of the pv clicks saved anything.
        assertTrue(GasTransaction.create().stationId.isEmpty());      // no order saved
    }

    @Test
    public void aLitreFillIsChargedItsLitresAtTheDiscountedPrice() throws Exception {
        // 100 yuan covers the 63.63 fill, so paying from the balance alone succeeds.
        backend.server.credit(driver.uid, 100);
        FillGasActivity fill = fillAtThePump();
        fill.findViewById(R.id.rx).performClick();
        choose(1);                                                      // pump 2, #95 at 8.11 less 0.35
        ((TextView) fill.findViewById(R.id.r_)).setText("浙A12345");
        fill.findViewById(R.id.c0).dispatchTouchEvent(down());
        ((TextView) fill.findViewById(R.id.c0)).setText("8.2");
        fill.findViewById(R.id.pv).performClick();
        GasPaymentActivity pay = Robolectric.buildActivity(GasPaymentActivity.class, opened(GasPaymentActivity.class)).setup().get();
        // 8.2 l at 8.11 is 66.502, less 8.2 l at 0.35 off, 2.87: floating point leaves both a hair under
        await(() -> text(pay, R.id.xp).equals("¥63.63"));
        // The message is the text itself, so a failure prints what the in view actually showed;
        // the litres appear with two decimals.
        assertTrue(text(pay, R.id.in), text(pay, R.id.in).contains("(8.20"));
        assertEquals("¥2.87", text(pay, R.id.gr));
        payFromTheBalance(pay);                                         // the server counts the same
        // Server and app agree on 63.63, leaving 36.37 of the 100 credited.
        assertEquals(100 - 63.63, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    public void theBalancePaysTheOrderAndTheHistoryShowsIt() throws Exception {
        backend.server.credit(driver.uid, 300);
        // Gives 50 gas coins; the three zeros are other amounts to addCoins that this test leaves
        // empty.
        backend.server.addCoins(driver.uid, 50, 0, 0, 0);
        ActivityController<GasPaymentActivity> controller = payScreen("200");
        GasPaymentActivity pay = controller.get();
        TextView remaining = pay.findViewById(R.id.xp);
        // 200 yuan at 8.11 buys 24.66 l; at 0.35 off that is 8.63, and 200 - 8.63 = 191.37.
        await(() -> remaining.getText().toString().equals("¥191.37"));  // 24.66 l at 0.35 off
        await(() -> pay.findViewById(R.id.ng).getVisibility() == View.VISIBLE);  // the user's balance and coins came
        pay.findViewById(R.id.l8).performClick();                       // 50 gas coins, 0.1 yuan each
        UseArkGasCoinsActivity coins = Robolectric.buildActivity(UseArkGasCoinsActivity.class,
                opened(UseArkGasCoinsActivity.class)).setup().get();
        ((TextView) coins.findViewById(ca.ralravio.android.R.id.points_amount)).setText("50");
        coins.findViewById(ca.ralravio.android.R.id.confirm).performClick();
        // The pause and resume make the payment screen reread the coins chosen on the other
        // screen: 50 coins at 0.1 take off 5, giving 186.37.
        controller.pause().resume();
        assertEquals("¥186.37", remaining.getText().toString());

        payFromTheBalance(pay);
        int front = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP; // back to the home open under it
        // Both flags must be set on the intent, so the existing home is brought forward instead of
        // a new one being stacked.
        assertEquals(front, opened(DriverMainActivity.class).getFlags() & front);
        // 300 - 186.37 = 113.63, and all 50 coins are spent.
        assertEquals(113.63, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
        assertEquals(0, backend.server.user(driver.uid).get("gas_coins").getAsInt());

        GasTransactionActivity history = Robolectric.buildActivity(GasTransactionActivity.class).setup().get();
        RecyclerView rows = history.findViewById(R.id.j7);
        await(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("#95", text(firstRow(rows), R.id.iq));
        firstRow(rows).performClick();
        Intent intent = opened(GasTransactionDetailsActivity.class);
        Activity details = Robolectric.buildActivity(GasTransactionDetailsActivity.class, intent).setup().get();
        assertEquals(HUBIN, text(details, R.id.x0));
        // The details show the paid amount, and qs, the pay button, is hidden for an order already
        // paid.
        assertEquals("(¥186.37)", text(details, R.id.z9));
        assertEquals(View.GONE, details.findViewById(R.id.qs).getVisibility());
    }

    @Test
    public void aBalanceShortOfTheFillWithNoOtherMethodIsRefusedAndOpensNoOrder() throws Exception {
        backend.server.credit(driver.uid, 20);
        GasPaymentActivity pay = payScreen("169").get();
        // 169 yuan buys 20.84 l; at 0.35 off that is 7.29, and 169 - 7.29 = 161.71, far over the
        // 20 credited.
        await(() -> text(pay, R.id.xp).equals("¥161.71"));
        await(() -> pay.findViewById(R.id.ng).getVisibility() == View.VISIBLE);
        ((CheckBox) pay.findViewById(R.id.ej)).setChecked(true);          // the balance alone: 1000
        pay.findViewById(R.id.qs).performClick();
        await(() -> pay.getString(R.string.dr).equals(lastToast()));
        // An empty wpTid shows no preorder was created on the server, and the balance below is
        // untouched.
        assertTrue(GasTransaction.create().wpTid.isEmpty());
        assertEquals(20.0, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    public void aPaidFillEarnsPointsAndACouponAndTheNextFillUsesThem() throws Exception {
        backend.server.credit(driver.uid, 300);
        GasPaymentActivity first = payScreen("100").get();
        // 100 yuan buys 12.33 l; 12.33 × 0.35 = 4.3155, which floating point takes to 4.31, so
        // 95.69 remains.
        await(() -> text(first, R.id.xp).equals("¥95.69"));
        payFromTheBalance(first);                                       // earns 95 points and the first order's coupon
        ActivityController<GasPaymentActivity> controller = payScreen("100");
        GasPaymentActivity pay = controller.get();
        // The coupon earned by the first fill is applied by default on the second: 95.69 - 5 =
        // 90.69.
        await(() -> text(pay, R.id.xp).equals("¥90.69"));             // the ¥5 coupon off
        assertEquals("¥5.00", text(pay, R.id.fh));
        pay.findViewById(R.id.lw).performClick();
        Activity coupons = Robolectric.buildActivity(CouponsActivity.class, opened(CouponsActivity.class)).setup().get();
        assertEquals("¥5.00", text(firstRow(coupons.findViewById(ca.ralravio.android.R.id.coupon_list)), ca.ralravio.android.R.id.value));

        // The points limit is read from the User singleton, so the test waits for the payment
        // screen's fetch before opening the points screen.
        await(() -> User.getInstance().getTotalPts() == 95);          // the payment screen fetched the user
        pay.findViewById(R.id.mn).performClick();
        Activity points = Robolectric.buildActivity(UsePointsActivity.class, opened(UsePointsActivity.class)).setup().get();
        assertEquals("usable 95", text(points, ca.ralravio.android.R.id.points_limit));
        ((TextView) points.findViewById(ca.ralravio.android.R.id.points_amount)).setText("96");
        points.findViewById(ca.ralravio.android.R.id.confirm).performClick();
        // 96 is one over the 95 held, so it is refused and nothing is applied.
        assertEquals(points.getString(ca.ralravio.android.R.string.more_than_you_can_use), lastToast());
        ((TextView) points.findViewById(ca.ralravio.android.R.id.points_amount)).setText("60");
        points.findViewById(ca.ralravio.android.R.id.confirm).performClick();
        controller.pause().resume();
        // 60 points at 0.1 yuan each take 6.00 off 90.69.
        assertEquals("¥84.69", text(pay, R.id.xp));
        payFromTheBalance(pay);

        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // Points earned are the whole yuan paid: 95 for 95.69 and 84 for 84.69, so 95 - 60 + 84 =
        // 119.
        await(() -> text(wallet, ca.ralravio.android.R.id.points).equals("119"));  // 95 - 60 + 84 earned
        assertEquals(0, backend.server.user(driver.uid).getAsJsonArray("coupons").size());
        GasTransaction tooMany = GasTransaction.create();
        tooMany.points = 120;
        tooMany.pointsValue = 12.0;
        // Asking the server directly for 120 points, one more than the 119 held, is refused with
        // 482 before any order is made.
        assertEquals(482, ApiClient.service.createGasPreorder(tooMany).execute().code());
    }

    @Test
    public void anAlipayOrderLeftUnpaidIsRecordedFailedAndAPaidOneIsPaidOnceWhenTheProviderSaysSo() throws Exception {
        GasPaymentActivity pay = payScreen("100").get();
        TextView remaining = pay.findViewById(R.id.xp);
        await(() -> remaining.getText().toString().equals("¥95.69"));   // 12.33 l at 0.35 off
        ((CheckBox) pay.findViewById(R.id.s2)).setChecked(true);
        pay.findViewById(R.id.qs).performClick();
        // Checking s2 and paying creates a preorder, and its wpTid is saved locally before Alipay
        // is asked.
        await(() -> !GasTransaction.create().wpTid.isEmpty());
        String unpaid = GasTransaction.create().wpTid;
        // With no PayTask result set, the payment is left unpaid and the server records the order
        // as failed.
        await(() -> "failed".equals(backend.server.order(unpaid).get("status").getAsString()));
        assertEquals(10, backend.server.order(unpaid).get("payment_method").getAsInt());
        // The failed order keeps the full amount due.
        assertEquals(95.69, backend.server.order(unpaid).get("amount").getAsDouble(), 1e-9);

        // The next PayTask call returns this status; the toast checked below shows the screen
        // takes it as paid pending confirmation.
        PayTask.setNextResultStatus("9000");
        pay.findViewById(R.id.qs).performClick();
        // A second pay press makes a new preorder, so the test waits for its wpTid to replace the
        // failed one.
        await(() -> !GasTransaction.create().wpTid.equals(unpaid));
        String paid = GasTransaction.create().wpTid;
        await(() -> "paying".equals(backend.server.order(paid).get("status").getAsString()));
        assertEquals(pay.getString(R.string.paid_successfully_waiting_confirmation), lastToast());
        opened(DriverMainActivity.class);
        // While the order is paying, a further press only shows qk and creates no third order.
        pay.findViewById(R.id.qs).performClick();                          // paying: not paid twice
        await(() -> pay.getString(R.string.qk).equals(lastToast()));

        // The server marks the order paid, and deliverLast hands its push to the app, which sets
        // the local status to 2.
        backend.server.paid(paid);                                         // the provider's notice: push 502
        backend.deliverLast(driver.uid);
        assertEquals(2, (int) GasTransaction.create().status);
        GasTransactionActivity history = Robolectric.buildActivity(GasTransactionActivity.class).setup().get();
        SwipeRefreshLayout loading = history.findViewById(R.id.vd);
        await(() -> !loading.isRefreshing());
        // The history waits for its refresh to finish; only the paid order is listed, not the
        // failed one.
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.j7)).getAdapter().getItemCount()); // the unpaid one is not listed
    }

    @Test
    public void payingNeedsAMethodAndFarFromTheStationIsConfirmedTwice() throws Exception {
        // From 1.4 km the payment needs two confirmations, each asked before any method check.
        GasStationsActivity list = stations(AWAY);
        firstRow(list.findViewById(R.id.im)).performClick();
        choose(1);
        FillGasActivity fill = Robolectric.buildActivity(FillGasActivity.class, opened(FillGasActivity.class)).setup().get();
        GasPaymentActivity pay = pay(fill, "100").get();
        TextView remaining = pay.findViewById(R.id.xp);
        // The price is filled in asynchronously; clicking before it came would test an empty
        // order.
        await(() -> !remaining.getText().toString().equals("¥0.00"));
        pay.findViewById(R.id.qs).performClick();
        confirm();
        confirm();
        // With no method checked, both questions are answered and then the mn toast refuses the
        // payment.
        assertEquals(pay.getString(R.string.mn), lastToast());

        ((CheckBox) pay.findViewById(R.id.s2)).setChecked(true);
        pay.findViewById(R.id.qs).performClick();
        confirm();
        // After the first question is answered the second is still open, and no preorder exists
        // yet.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());          // the second question
        assertTrue(GasTransaction.create().wpTid.isEmpty());
        confirm();
        await(() -> !GasTransaction.create().wpTid.isEmpty());
    }

    // ---- the path the app takes ----

    /** At the place given, the driver home's fuel button opens the stations, listed as the server answers. */
    private GasStationsActivity stations(String where) throws Exception {
        // The location property is set before the home opens, so the home's first fix is at this
        // place.
        System.setProperty("amap.location", where);
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        // Two seconds lets the home's delayed start-up work run before the fuel button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.findViewById(R.id.hz).performClick();
        Intent intent = opened(GasStationsActivity.class);
        GasStationsActivity list = Robolectric.buildActivity(GasStationsActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.im);
        // The rows arrive from the server asynchronously; callers rely on at least one row being
        // present on return.
        await(() -> rows.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Within 20 m of a station the list opens its fill form by itself. */
    private FillGasActivity fillAtThePump() throws Exception {
        GasStationsActivity list = stations(AT_HUBIN);
        // 600 ms lets the list's delayed check of the distance to the nearest station run and
        // start the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent intent = opened(FillGasActivity.class);
        return Robolectric.buildActivity(FillGasActivity.class, intent).setup().get();
    }

    private ActivityController<GasPaymentActivity> payScreen(String yuan) throws Exception {
        // Always pays at the stub station's pump 2 from 11 m away, so no distance confirmation is
        // asked.
        return pay(fillAtThePump(), yuan);
    }

    /** Fills pump 2 (#95) for the amount in yuan and opens the payment screen the form starts. */
    private ActivityController<GasPaymentActivity> pay(FillGasActivity fill, String yuan) {
        fill.findViewById(R.id.rx).performClick();
        choose(1);
        ((TextView) fill.findViewById(R.id.r_)).setText("浙A12345");
        typeYuan(fill, yuan);
        fill.findViewById(R.id.pv).performClick();
        return Robolectric.buildActivity(GasPaymentActivity.class, opened(GasPaymentActivity.class)).setup();
    }

    private static void payFromTheBalance(GasPaymentActivity pay) throws Exception {
        // The balance checkbox is only usable once the user's balance has arrived and ng is shown.
        await(() -> pay.findViewById(R.id.ng).getVisibility() == View.VISIBLE);  // the user's balance came
        ((CheckBox) pay.findViewById(R.id.ej)).setChecked(true);
        pay.findViewById(R.id.qs).performClick();
        // Status 2 is the paid state on the local order, also set by the push in the Alipay test.
        await(() -> GasTransaction.create().status == 2);
    }

    private static void typeYuan(FillGasActivity fill, String yuan) {
        // The touch selects yuan as the amount's unit before the text is set, as touching c0
        // selects litres.
        fill.findViewById(R.id.bz).dispatchTouchEvent(down());
        ((TextView) fill.findViewById(R.id.bz)).setText(yuan);
    }

    /** A tap on the map at the place. */
    private static void tap(MapView map, LatLng place) {
        // Same projection-based tap as the inline one in the first test.
        Point at = map.getMap().getProjection().toScreenLocation(place);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    private static MotionEvent down() {
        // A down at (1, 1), inside any view's bounds, is enough for the form's unit switch.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    private static void choose(int item) {
        // Idling first lets the click that opens the dialog show it; idling after lets the
        // choice's effects run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item's position and id are both the index, and no row view is passed.
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no toast has been shown, so an await comparing against it keeps
        // polling instead of failing.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The intent by which the app started that screen (the driver home starts others too). */
    private Intent opened(Class<?> screen) {
        Intent intent;
        // Started intents are consumed in order, and any other screen's intent is dropped, so
        // calling twice for a screen needs two starts.
        do {
            intent = shadowOf(backend.app).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        // Fails if the queue ran out without the screen being started.
        assertNotNull(screen.getSimpleName() + " not opened", intent);
        return intent;
    }
}
