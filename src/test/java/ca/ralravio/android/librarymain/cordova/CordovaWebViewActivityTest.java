/*
 * Opens the hybrid page host under Robolectric against the local test backend, either directly by
 * page name or by tapping a real app screen's button. Each test then fetches the bridge object the
 * host registered on its WebView as "Ark" and hands it the JSON messages a page sends. Any server
 * data a message needs comes from call, made over HTTP with the signed-in user's headers, just as
 * the page would fetch it. Results are checked on what the host or the home screen started or
 * finished, on the script evaluated back into the WebView, on stored settings and on the server's
 * records. After every message the main looper must be idled so the host's posted work runs before
 * asserting.
 */
package ca.ralravio.android.librarymain.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.PaymentInfo;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.common.payment.CrossCityPaymentActivity;
import ca.ralravio.android.librarymain.wallet.WalletActivity;
import ca.ralravio.android.librarymain.webview.PDFViewerActivity;
import ca.ralravio.android.rider.main.RiderMainActivity;
import ca.ralravio.android.rider.main.RiderMainFragment;

import com.alipay.sdk.app.PayTask;
import com.amap.api.navi.AmapRouteActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.ManualScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * J56 and J57: the hybrid pages' host opened with a page name, the pages served by BackendServer,
 * the bridge's ops as the host reads them, and the loading overlay. Each op a page sends is tested
 * from the app's button that opens the page. Robolectric's WebView runs no script: the test hands
 * the bridge the message the page's script (stubs/server/web/index.html) sends, with the data the
 * script gets from the server (call).
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaWebViewActivityTest {
    /**
     * JUnit builds a new test object for every test method, so each test gets its own rule
     * instance with its server, sign-in and push delivery.
     */
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * The server's page base, always ending in "web/"; set before each test and compared with the
     * URL the host loads.
     */
    private String pages;

    @Before
    public void pointAtServer() {
        pages = backend.server.baseUrl() + "web/";
        // A system property is process wide, so clear() must remove it or a later test would load
        // pages from a server that is gone.
        System.setProperty("ark.web.url", pages);
    }

    @After
    public void clear() {
        // Both properties are cleared even when a test never set them; amap.location is set only
        // by tourMainNavigatesToAPlace.
        System.clearProperty("ark.web.url");
        System.clearProperty("amap.location");
    }

    @Test
    public void opensThePageAndRunsItsOps() throws Exception {
        CordovaWebViewActivity host = push("ride_history");
        WebView web = webView(host);
        // The loaded URL equals the bare base with no page name appended, so the page learns which
        // page it is only through the stored settings read below.
        assertEquals(pages, shadowOf(web).getLastLoadedUrl());
        // Fetches the served page itself and checks it really calls Ark.send(, tying the
        // hand-written messages here to the script that is served.
        try (java.io.InputStream in = new URL(pages).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Ark.send("));
        }

        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf(web).getJavascriptInterface("Ark");
        // the page reads its name where push saved it
        assertTrue(bridge.db("{\"op\":\"Read\",\"folder\":\"common\",\"file\":\"LocalSettings\"}").contains("\"ionicIndex\":\"ride_history\""));
        // Only the last evaluated script is kept, so this checks that the active event was the
        // most recent call made into the page after it loaded.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("onArkEvent(\"AppBecomeActive\",\"\")"));

        // A SwitchRides carrying a ride closes the host, marks the switch as coming from ride
        // history and stores ride r7 as the current ride request.
        bridge.send("{\"op\":\"SwitchRides\",\"data\":{\"id\":\"r7\",\"status\":22}}");
        // The op's work is posted to the main looper, so it must be idled before the host's state
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
        assertTrue(LocalSettings.load().clickedFromRideHistory);
        assertEquals("r7", RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void opsWithoutWhatTheyNeedLeaveThePageOpen() throws Exception {
        CordovaWebViewActivity host = push("alarm");
        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf(webView(host)).getJavascriptInterface("Ark");
        // SwitchRides without its data object; together with the navigation below, the host must
        // still be open afterwards.
        bridge.send("{\"op\":\"SwitchRides\"}");
        // no location fix yet: navigation has no start
        ca.ralravio.android.LocationTracker.lastLatLng = null;
        // With lastLatLng null there is no start point, so navigation is refused with a toast
        // instead of a started route screen.
        bridge.send("{\"op\":\"CallNavigation\",\"lat\":31.2,\"lng\":121.5}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.isFinishing());
        // The toast uses a custom view, so its text is read from the TextView R.id.text inside
        // that view rather than from the toast itself.
        assertEquals(host.getString(R.string.unable_to_get_current_location),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        // ExitApp comes last so that finishing here proves the two earlier ops did not close the
        // page.
        bridge.send("{\"op\":\"ExitApp\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void loadingOverlayShowsWhileAPageLoads() throws Exception {
        CordovaWebViewActivity host = push("top_up");
        WebView web = webView(host);
        ProgressBar indicator = null;
        // The indicator is looked for among the WebView's siblings in the same parent; if none is
        // found it stays null and the first assertion throws, failing the test.
        ViewGroup parent = (ViewGroup) web.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ProgressBar) indicator = (ProgressBar) parent.getChildAt(i);
        }
        assertEquals(View.GONE, indicator.getVisibility());
        // The host's own WebViewClient is driven by hand, since Robolectric's WebView fires no
        // load callbacks on its own.
        shadowOf(web).getWebViewClient().onPageStarted(web, pages, null);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, pages);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void driverRegCapturesTheIdCard() throws Exception {
        CordovaWebViewActivity host = tap(driverHome(), R.id.u3); // the duty button, without a car
        // The page name the button stored is what the page will read back through the bridge.
        assertEquals("driver_reg", LocalSettings.load().ionicIndex);
        // CaptureIdCard opens a picker; pick answers it with a small PNG, and the image reaches
        // the page as a base64 string in the IdCardCaptured event.
        bridge(host).send(json("{op:'CaptureIdCard'}"));
        pick(host);
        assertTrue(shadowOf(webView(host)).getLastEvaluatedJavascript().matches(".*onArkEvent\\(\"IdCardCaptured\",\"[A-Za-z0-9+/=]+\"\\)"));
    }

    @Test
    public void driverRegCapturesAPhotoUnderItsTag() throws Exception {
        CordovaWebViewActivity host = tap(driverHome(), R.id.u3);
        // The tag is sent as a JSON number and comes back in the event's third argument written as
        // 2.0, which is the form the regex expects.
        bridge(host).send(json("{op:'CaptureImage',tag:2}"));
        pick(host);
        assertTrue(shadowOf(webView(host)).getLastEvaluatedJavascript().matches(".*onArkEvent\\(\"ImageCaptured\",\"[A-Za-z0-9+/=]+\",2\\.0\\)"));
    }

    @Test
    public void ccrMainOrdersACrossCityRideWhoseUnpaidPaymentIsRecordedFailedAndAPaidOneClosesThePage() throws Exception {
        DriverMainActivity home = driverHome();
        CordovaWebViewActivity page = tap(home, R.id.ec);
        // orderCrossCity creates the server's order and sends CCROrder; the returned ride supplies
        // the id and price checked against the payment order below.
        JsonObject ride = orderCrossCity(bridge(page));
        // The payment screen is looked for among the home's started screens, not the page's, and
        // is built from that intent.
        CrossCityPaymentActivity payment = Robolectric.buildActivity(CrossCityPaymentActivity.class,
                started(home, CrossCityPaymentActivity.class)).setup().get();
        // The first attempt is made without presetting a result status, and the test waits until
        // the order the app created is recorded failed on the server.
        payment.findViewById(R.id.layout_alipay).performClick();
        payment.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> order() != null && "failed".equals(order().get("status").getAsString()));
        // The payment order's subject is the ride id and its amount is f_total divided by 100, so
        // an f_total of 9800 must show as 98.0.
        assertEquals(ride.get("id").getAsString(), order().get("subject").getAsString());
        assertEquals(ride.get("f_total").getAsInt() / 100.0, order().get("amount").getAsDouble(), 1e-9);

        // Presets the status the next payment call returns, so the second tap takes the path where
        // the order moves to paying.
        PayTask.setNextResultStatus("9000");
        payment.findViewById(R.id.pay).performClick();
        BackendRule.await(() -> "paying".equals(order().get("status").getAsString()));
        backend.server.paid(order().get("id").getAsString());              // the provider's notice: push 702
        // Delivers the user's last push; only after it do the stored payment type and the page's
        // finishing change.
        backend.deliverLast(User.getInstance().uid);
        assertEquals(2, PaymentInfo.load().paymentType);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aCrossCityPaymentTheBalancePaysClosesThePageUnderIt() throws Exception {
        DriverMainActivity home = driverHome();
        // The wallet is credited before the page opens, so the balance is there when the payment
        // screen loads it.
        backend.server.credit(User.getInstance().uid, 200);
        home.findViewById(R.id.ec).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Built through a controller rather than open so the page can be paused and stopped while
        // the payment screen is in front.
        ActivityController<CordovaWebViewActivity> page = Robolectric.buildActivity(CordovaWebViewActivity.class,
                started(home, CordovaWebViewActivity.class)).setup();
        orderCrossCity(bridge(page.get()));
        page.pause().stop();                                        // under the payment screen
        CrossCityPaymentActivity payment = Robolectric.buildActivity(CrossCityPaymentActivity.class,
                started(home, CrossCityPaymentActivity.class)).setup().get();
        // await polls until the wallet row appears, since clicking it before it is shown would not
        // select the wallet.
        BackendRule.await(() -> payment.findViewById(R.id.layout_wallet).getVisibility() == View.VISIBLE);
        payment.findViewById(R.id.layout_wallet).performClick();
        payment.findViewById(R.id.pay).performClick();
        BackendRule.await(payment::isFinishing);
        // Paying from the balance closes both the payment screen and the stopped page under it.
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void riderCcrOrderOpensThePaymentOfTheScannedCitysOrderOnTheRiderHomeOnly() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        backend.signIn("13800138171");
        Robolectric.buildActivity(DriverMainActivity.class).setup().pause().stop().destroy(); // the driver side, left for the rider's
        // Switches to the rider app type after the driver side is gone, before the rider home is
        // built.
        Analytics.INSTANCE.setAppType(1);
        RiderMainActivity home = Robolectric.buildActivity(RiderMainActivity.class).setup().get();
        // the scan button, answered on the scanner's screen with a cross-city code
        home.findViewById(R.id.k3).performClick();
        // The scan button starts the scanner for a result; its intent is reused both to build the
        // scanner and to return its result.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        ManualScanActivity scanner = Robolectric.buildActivity(ManualScanActivity.class, scan).setup().get();
        // The scanner's layout is read by index: child 1 is the text field for the code and child
        // 1 of child 2 is the button that confirms it, so reordering that layout breaks this step.
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) layout.getChildAt(1)).setText("{\"code\":\"0571\",\"type\":2}");
        ((ViewGroup) layout.getChildAt(2)).getChildAt(1).performClick();
        // Returning the scanner's result to the home is what opens the rider_ccr_order page, found
        // then by open.
        shadowOf(home).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        IonicBridgePlugin bridge = bridge(open(home));
        assertEquals("rider_ccr_order", LocalSettings.load().ionicIndex);

        // The page's slot is read as the page would read it, and the scanned city and ride type
        // from it go into the server's order request.
        JsonObject scanned = JsonParser.parseString(bridge.db(json("{op:'Read',folder:'rider',file:'RideRequestCCR'}"))).getAsJsonObject();
        JsonElement ride = call("POST", "ride/ccr/order", json("{srs_city:'" + scanned.get("srs_city").getAsString()
                + "',ride_type:" + scanned.get("ride_type") + "}"));
        bridge.db(writeCcr("rider", ride));
        bridge.send(json("{op:'RiderCCROrder'}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first payment screen the home started; the loop then drains the rest and fails
        // if a second payment screen was started.
        Intent pay = started(home, CrossCityPaymentActivity.class);
        for (Intent next = shadowOf(home).getNextStartedActivity(); next != null; next = shadowOf(home).getNextStartedActivity()) {
            assertFalse(String.valueOf(next.getComponent()).contains(CrossCityPaymentActivity.class.getName())); // once
        }
        // The payment slot holds the server's order: its id, an fTotal of 9800 and a rideType of
        // 2.
        assertEquals(ride.getAsJsonObject().get("id").getAsString(), RideRequest.loadPaymentRequest().requestId);
        assertEquals(9800, (int) RideRequest.loadPaymentRequest().fTotal);
        assertEquals(2, (int) RideRequest.loadPaymentRequest().rideType);

        // paid from the wallet: the home keeps the booking screen (it has no ride to rate)
        backend.server.credit(User.getInstance().uid, 100);
        CrossCityPaymentActivity payment = Robolectric.buildActivity(CrossCityPaymentActivity.class, pay).setup().get();
        BackendRule.await(() -> payment.findViewById(R.id.layout_wallet).getVisibility() == View.VISIBLE);
        payment.findViewById(R.id.layout_wallet).performClick();
        payment.findViewById(R.id.pay).performClick();
        // Waits for the server to mark the ride with status 32 before delivering the push that
        // follows from it.
        BackendRule.await(() -> backend.server.ride(ride.getAsJsonObject().get("id").getAsString()).get("status").getAsInt() == 32);
        backend.deliverLast(User.getInstance().uid);                        // push 33
        // The home's rider_container still holds the booking fragment after the push.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.rider_container) instanceof RiderMainFragment);
        // the push marks the paid order in the payment slot, not the empty ride slot
        assertEquals(ride.getAsJsonObject().get("id").getAsString(), RideRequest.loadPaymentRequest().requestId);
        assertEquals(32, (int) RideRequest.loadPaymentRequest().payStatus);
    }

    @Test
    public void tourMainNavigatesToAPlace() throws Exception {
        // The location property is set before the home is built so the tracker gets a fix at that
        // latitude and longitude.
        System.setProperty("amap.location", "30.2585,120.1652");
        DriverMainActivity home = driverHome();
        // The fix arrives asynchronously; the page's navigation needs it as the route's start.
        BackendRule.await(() -> LocationTracker.lastLatLng != null);
        CordovaWebViewActivity host = tap(home, R.id.xs);
        JsonObject place = call("GET", "tour/places", null).getAsJsonArray().get(0).getAsJsonObject();
        // The place's values are copied as JSON, so the name keeps its quotes and lands as a
        // string in the message.
        bridge(host).send(json("{op:'CallNavigation',lat:" + place.get("lat") + ",lng:" + place.get("lng") + ",address:" + place.get("name") + "}"));
        shadowOf(Looper.getMainLooper()).idle();
        // started throws when no route screen was started, so this call is itself the assertion.
        started(host, AmapRouteActivity.class);
    }

    @Test
    public void rideHistoryKeepsAScheduledRideInTheDriversList() throws Exception {
        DriverMainActivity home = driverHome();
        // A ride with status 10 for this driver, scheduled one hour ahead (3,600,000 ms), so the
        // server lists it among the driver's scheduled rides.
        backend.server.addRide(JsonParser.parseString("{id:'r8',status:10,d_id:'" + User.getInstance().uid
                + "',srs_time:" + (System.currentTimeMillis() + 3600_000) + "}").getAsJsonObject());
        CordovaWebViewActivity host = tap(home, R.id.po);
        JsonElement ride = call("GET", "ride/request/driver_scheduled_rides", null).getAsJsonArray().get(0);
        // The ride exactly as the server lists it becomes DriverRideHistory's data; the host
        // records it with EventPoster and stays open.
        bridge(host).send(json("{op:'DriverRideHistory',data:" + ride + "}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EventPoster.containsRide("r8"));
        assertFalse(host.isFinishing());
    }

    @Test
    public void rideHistoryOpensAFinishedRideAsTheCurrentOne() throws Exception {
        DriverMainActivity home = driverHome();
        backend.server.addRide(JsonParser.parseString("{id:'r9',status:32,d_id:'" + User.getInstance().uid
                + "',time:" + System.currentTimeMillis() + "}").getAsJsonObject());
        CordovaWebViewActivity host = tap(home, R.id.po);
        // The history path is keyed by today's date in yyyy-MM-dd; Locale.US keeps the digits
        // ASCII whatever the default locale.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JsonElement ride = call("GET", "ride/history/v2/driver/" + day, null).getAsJsonArray().get(0);
        // A finished ride passed to SwitchRides closes the host and becomes the current ride
        // request.
        bridge(host).send(json("{op:'SwitchRides',data:" + ride + "}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
        assertEquals("r9", RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void topUpPaysTheServersOrderAndOneLeftUnpaidIsRecordedFailed() throws Exception {
        CordovaWebViewActivity host = topUp();
        // The page's own top-up call: the server creates an order of 50 and answers with its tid
        // and order_no.
        JsonObject order = call("POST", "wallet/top_up", json("{amount:50,payment_method:10}")).getAsJsonObject();
        // Pay carries the server's tid and order_no as the page sends them; tid and order_no are
        // copied as JSON values.
        bridge(host).send(json("{op:'Pay',tid:" + order.get("tid") + ",uid:'" + User.getInstance().uid
                + "',type:3,via:10,orderString:" + order.get("order_no") + "}"));
        // No result status is preset here; the test waits for the server to record this order
        // failed, with its amount unchanged at 50.
        BackendRule.await(() -> "failed".equals(backend.server.order(order.get("tid").getAsString()).get("status").getAsString()));
        assertEquals(50.0, backend.server.order(order.get("tid").getAsString()).get("amount").getAsDouble(), 1e-9);
    }

    @Test
    public void topUpTellsOfTheOrderTheServerReportsPaid() throws Exception {
        CordovaWebViewActivity host = topUp();
        String tid = call("POST", "wallet/top_up", json("{amount:50,payment_method:10}")).getAsJsonObject().get("tid").getAsString();
        // The order is marked paid on the server first, then confirmed paid through the same call
        // the page would make, before Paid is sent.
        backend.server.paid(tid); // the payment provider's notice
        assertEquals("paid", call("GET", "payment/order/" + tid, null).getAsJsonObject().get("status").getAsString());
        bridge(host).send(json("{op:'Paid'}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.paid_successfully),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void trainingOpensATrainingsPdfFromTheServersList() throws Exception {
        CordovaWebViewActivity host = tap(driverHome(), R.id.xt);
        // The training list is asked for with start and end both 0, and its first entry's sign is
        // a path under the page base.
        JsonObject training = call("POST", "training/latest", json("{start:0,end:0}")).getAsJsonArray().get(0).getAsJsonObject();
        String url = pages + training.get("sign").getAsString();
        bridge(host).send(json("{op:'OpenPDF',data:'" + url + "'}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The PDF viewer receives the full URL under its extra, unchanged.
        assertEquals(url, started(host, PDFViewerActivity.class).getStringExtra(PDFViewerActivity.EXTRA_PDF_URL));
        // The PDF URL must really be served, so the viewer would not be handed a dead link.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void aPageBackFromTheBackgroundRunsAnOpOnceAndAPageClosedWithBackNone() throws Exception {
        // A one-element array lets the anonymous receiver increment a count the test can read.
        int[] heard = {0};
        LocalBroadcastManager.getInstance(backend.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard[0]++; }
        }, new IntentFilter(CordovaWebViewActivity.IonicCommonEvent + CordovaWebViewActivity.RiderCCROrder));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A training page is opened, closed with back and destroyed first, so it must not answer
        // the op sent later.
        CordovaWebViewActivity.push(caller, "training");
        ActivityController<CordovaWebViewActivity> closed = Robolectric.buildActivity(CordovaWebViewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        CordovaWebViewActivity.push(caller, "ccr_main");
        ActivityController<CordovaWebViewActivity> page = Robolectric.buildActivity(CordovaWebViewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().pause().stop().restart().resume();
        IonicBridgePlugin bridge = (IonicBridgePlugin) shadowOf(webView(page.get())).getJavascriptInterface("Ark");
        bridge.send("{\"op\":\"CCROrder\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: none from the closed page and no repeat from the page that came
        // back.
        assertEquals(1, heard[0]);
    }

    // ---- the pages' steps ----

    private DriverMainActivity driverHome() throws Exception {
        // App type 2 selects the driver side before sign-in and before the home is built.
        Analytics.INSTANCE.setAppType(2);
        backend.signIn("13600136171");
        // Location and storage permissions are granted up front; started passes over any
        // permission screens the home still starts.
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        // Runs the work the home posted while starting up, so its buttons are ready to tap.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private CordovaWebViewActivity topUp() throws Exception {
        // Signs in as a different user from driverHome, for a wallet of its own.
        backend.signIn("13600136172");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        return tap(wallet, R.id.top_up);
    }

    /** The button or drawer item tapped on the app's screen; the hybrid screen it opens. */
    private static CordovaWebViewActivity tap(Activity screen, int id) {
        View button = screen.findViewById(id);
        // An id that is not a view on the screen is taken as an item of the drawer R.id.pp and run
        // through its menu.
        if (button != null) {
            button.performClick();
        } else {
            ((NavigationView) screen.findViewById(R.id.pp)).getMenu().performIdentifierAction(id, 0);
        }
        return open(screen);
    }

    private static CordovaWebViewActivity open(Activity screen) {
        // Idling first lets the click's posted work start the host; the second idle runs the work
        // the host posted while loading.
        shadowOf(Looper.getMainLooper()).idle();
        CordovaWebViewActivity host = Robolectric.buildActivity(CordovaWebViewActivity.class,
                started(screen, CordovaWebViewActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The next screen of that class the screen started (permission requests and others passed over). */
    private static Intent started(Activity screen, Class<?> cls) {
        // Started intents are consumed while searching, so those passed over are gone and a second
        // call for the same screen looks further on.
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        // Failing with an AssertionError makes a missing screen a test failure rather than an
        // error.
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    private static IonicBridgePlugin bridge(CordovaWebViewActivity host) {
        return (IonicBridgePlugin) shadowOf(webView(host)).getJavascriptInterface("Ark");
    }

    /** The message as the page's JSON.stringify writes it. */
    private static String json(String lenient) {
        // Gson reads the lenient form with single quotes and bare keys and writes strict compact
        // JSON, so {op:'Pay'} becomes {"op":"Pay"}.
        return JsonParser.parseString(lenient).toString();
    }

    /** As ccr_main does: the server's order for its first line written into the driver's cross-city slot, then CCROrder. */
    private JsonObject orderCrossCity(IonicBridgePlugin bridge) throws Exception {
        // Uses the first line's city as srs_city with ride_type 0, the order ccr_main would make.
        JsonObject line = call("GET", "ride/ccr/lines", null).getAsJsonArray().get(0).getAsJsonObject();
        JsonElement ride = call("POST", "ride/ccr/order", json("{srs_city:'" + line.get("city").getAsString() + "',ride_type:0}"));
        bridge.db(writeCcr("driver", ride));
        bridge.send(json("{op:'CCROrder'}"));
        shadowOf(Looper.getMainLooper()).idle();
        return ride.getAsJsonObject();
    }

    /** The page's DB write of the server's order into the role's cross-city slot. */
    private static String writeCcr(String folder, JsonElement ride) {
        JsonObject message = new JsonObject();
        message.addProperty("op", "Write");
        message.addProperty("folder", folder);
        message.addProperty("file", "RideRequestCCR");
        // The ride goes in as a string, so the slot receives JSON text rather than a nested
        // object.
        message.addProperty("json", ride.toString());
        return message.toString();
    }

    /** The server's answer to a call the page's script makes, with the signed-in user's uid and sid. */
    private JsonElement call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // The server is called with the uid and sid of whoever is signed in, so call must come
        // after sign-in.
        connection.setRequestProperty("uid", User.getInstance().uid);
        connection.setRequestProperty("sid", User.getInstance().sid);
        // A body is written only when given; every call here with a body is a POST.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a failed call fails the test instead of
        // returning an error body.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The picker the capture opened, answered with a photo from the gallery. */
    private static void pick(CordovaWebViewActivity host) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The capture op started a picker for a result; its intent is needed to route the answer
        // back to the host.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        File photo = new File(host.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG written to the host's cache dir stands for the gallery photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked photo returns as a file Uri with RESULT_OK; the final idle lets the host send
        // its event to the page.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject order() {
        // Looks up the server's order by the tid stored in PaymentInfo; the test waits for a
        // non-null result before reading its status.
        return backend.server.order(PaymentInfo.load().tid);
    }

    /** Opened as the app's screens open it. */
    static CordovaWebViewActivity push(String page) {
        // A blank Activity stands in as the caller, so only the host's own push decides what the
        // intent carries.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaWebViewActivity.push(caller, page);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        CordovaWebViewActivity host = Robolectric.buildActivity(CordovaWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    static WebView webView(Activity host) {
        // The WebView is looked for only among the content view's direct children; it throws when
        // none is there.
        ViewGroup content = host.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        throw new AssertionError("no web view");
    }
}
