/*
 * Exercises every way a push reaches the app and what each push does to stored state. Pushes come
 * over the Socket.IO channel, the XG, Huawei and Xiaomi broadcast receivers, and direct calls to
 * PushNotificationHandler. pushChannel replaces the rule's server with one fronted by a
 * SocketIOPusher and points the app at both. startTheApp binds the real SocketIOService as the
 * splash would. Pushes the server sent are read back through RecordingPusher, and delivery is
 * confirmed through the server's ack record. tearDown stops the service and the ride service so
 * reconnect loops and rides do not outlive a test.
 */
package ca.ralravio.android.common.push;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.CarUdt;
import ca.ralravio.android.DriverLocation;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.ark.ride.RideRequestService;
import ca.ralravio.android.common.SplashActivity;
import ca.ralravio.android.librarymain.login.LoginActivity;
import ca.ralravio.android.rider.main.RiderMainActivity;
import ca.ralravio.android.server.BackendServer;
import ca.ralravio.android.server.RecordingPusher;
import ca.ralravio.android.server.SocketIOPusher;

/**
 * The push path: the Socket.IO channel (J06), connected once a user signs in, the intake in the
 * foreground and the background (J07), the XG, Huawei and Xiaomi receivers (J08, J09), a
 * notification tapped while the driver home is open, the pushes that change the stored ride state and
 * the rider home's startup check (J11), the push-token registration (J13) and the pending push
 * replayed when the driver home resumes (J14). The manifest's application handles them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public BackendRule backend = new BackendRule();
    /**
     * Set only by startTheApp and left null otherwise, which is why tearDown checks it before
     * destroying.
     */
    private SocketIOService service;

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy(); // the socket stops reconnecting
        }
        // The ride service is a singleton and could keep a ride across tests, so it is stopped
        // after every test.
        RideRequestService.INSTANCE.stopRide();
        // Tests that never call pushChannel or onDuty also clear these properties. Clearing a
        // property that was never set is harmless.
        System.clearProperty("ark.push.url");
        System.clearProperty("amap.location");
    }

    @Test
    public void theChannelBoundAtTheStartDeliversPushesKeptForItAndPausesOnCommand() throws Exception {
        SocketIOPusher channel = pushChannel();
        User rider = backend.signIn("13900139101");
        // No one is on duty when the rider requests, so the server pushes "no driver" to the
        // rider, who has no open channel yet. The push must be held and delivered on connect.
        String rid = requestRide();      // nobody on duty: push 12 (no driver) to the rider, not yet connected
        // The check that the rider is not connected before the app starts proves the later
        // delivery really came from the held push.
        assertFalse(channel.connected(rider.uid));
        startTheApp();
        // both ends connected: socket.io-client hands an event that comes before its connect ack
        // to the listener with the event's name as the first argument
        await(() -> channel.connected(rider.uid) && !(boolean) ReflectionHelpers.getField(service, "disconnected"));
        await(() -> rid.equals(LocalSettings.load().lastRidNoResponse));
        // The ack is looked up by the id of the last push the server sent the rider, which is the
        // held "no driver" push.
        await(() -> backend.server.acked(lastPush(rider.uid).message.get("id").getAsString()));

        // Command 2 drops the channel and command 1 restores it, as the awaits that follow observe
        // from the server side.
        PushDispatcher.sendCommand(backend.app, 2);
        await(() -> !channel.connected(rider.uid));
        PushDispatcher.sendCommand(backend.app, 1);
        await(() -> channel.connected(rider.uid));
    }

    @Test
    public void signingInConnectsTheChannelThatHadNoUserToShow() throws Exception {
        // A new server with the Socket.IO channel must be started before any user signs in, so
        // there is no user yet.
        SocketIOPusher channel = pushChannel();
        // With no user, the service drops the handshake. The channel must connect later, when a
        // user appears through login.
        startTheApp();                   // a fresh install: no user, the handshake is dropped
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_number)).setText("13900139108");
        login.findViewById(R.id.login_send_code).performClick();
        // The login code is taken from the test server's record of codes it issued, so no real
        // message is sent.
        await(() -> backend.server.lastCodeFor("13900139108") != null);
        ((TextView) login.findViewById(R.id.login_code)).setText(backend.server.lastCodeFor("13900139108"));
        login.findViewById(R.id.login_register).performClick();
        await(login::isFinishing);
        // The login screen itself is never told to open the channel. This await proves that
        // signing in alone connects it for the new uid.
        await(() -> channel.connected(User.getInstance().uid));
    }

    @Test
    public void aPushInTheBackgroundIsNotifiedHandledOnceAndAcked() throws Exception {
        User rider = backend.signIn("13900139102");
        String rid = requestRide();
        // The push is read from what the server recorded, so the broadcast carries the same id the
        // server expects to see acknowledged.
        JsonObject push = lastPush(rider.uid).message;
        // XG's pass-through message, the push under "content"
        JsonObject xg = new JsonObject();
        xg.addProperty("title", "");
        xg.addProperty("content", push.toString());
        backend.app.sendBroadcast(new Intent("com.tencent.android.tpush.action.TEXT_MESSAGE")
                .putExtra("content", xg.toString()));
        await(() -> backend.server.acked(push.get("id").getAsString()));
        assertEquals(rid, LocalSettings.load().lastRidNoResponse);
        // Handling in the background also posts a system notification, and the first one posted
        // has the title string j7.
        Notification shown = shadowOf(backend.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(backend.app.getString(R.string.j7), shadowOf(shown).getContentTitle());

        // the same push again, as XG's shown notification: already handled
        LocalSettings settings = LocalSettings.load();
        // The stored value is cleared first, so that a second handling of the push would show up
        // by writing the ride id back.
        settings.lastRidNoResponse = "";
        settings.save();
        // NOTIFICATION_SHOWED carries the push directly, not nested as TEXT_MESSAGE does. Its id
        // matches the one already handled, so the handler skips it.
        backend.app.sendBroadcast(new Intent("com.tencent.android.tpush.action.NOTIFICATION_SHOWED")
                .putExtra("content", push.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        // The value stays empty, which shows the duplicate id was not handled a second time.
        assertEquals("", LocalSettings.load().lastRidNoResponse);
    }

    @Test
    public void aPaidPushMarksTheStoredPaymentPaid() {
        // The stored payment's requestId is what a type-33 push's content is compared against. A
        // push for a different ride leaves payStatus at 0.
        RideRequest payment = new RideRequest();
        payment.requestId = "r-paid";
        payment.tripStatus = 22;
        payment.savePayment();
        new PushNotificationHandler().handlePushMessage(backend.app,
                "{id:'6a1c0b9e-0000-1000-8000-000000000001',type:33,content:'r-other',d:''}");
        assertEquals(0, (int) RideRequest.loadPaymentRequest().payStatus);
        new PushNotificationHandler().handlePushMessage(backend.app,
                "{id:'6a1c0b9e-0000-1000-8000-000000000002',type:33,content:'r-paid',d:''}");
        RideRequest paid = RideRequest.loadPaymentRequest();
        // A push naming the stored payment sets both payStatus and status to 32.
        assertEquals(32, (int) paid.payStatus);
        assertEquals(32, (int) paid.status);
    }

    @Test
    public void aRefusedRegistrationWithoutANoteMarksTheCarRefusedWithAnEmptyNote() throws Exception {
        User driver = backend.signIn("13500135114");
        CarUdt car = new CarUdt();
        // The push's content is matched against a car's plate, so the car is stored under the key
        // "car" with this plate before the push arrives.
        car.plate = "浙A12345";
        driver.cars.put("car", car);
        driver.save();
        new PushNotificationHandler().handlePushMessage(backend.app,
                "{id:'6a1c0b9e-0000-1000-8000-000000000611',type:611,content:'浙A12345',d:''}");
        // The car's status becomes 11 and, because the push carries no note, the stored review
        // note is the empty string.
        assertEquals(11, (int) User.getInstance().cars.get("car").status);
        assertEquals("", LocalSettings.load().driverReviewNote);
    }

    @Test
    public void theRiderHomeReadsTheCurrentRideOnStartup() throws Exception {
        User driver = backend.signIn("13500135113");
        // The ride is between another rider and this driver. The rider home must still load the
        // current ride from the server on startup.
        String rid = backend.ride(backend.signIn("13900139103"), driver, 21); // with another driver
        openRiderHome();
        await(() -> rid.equals(RideRequest.loadRideRequest().requestId));
    }

    @Test
    public void aRideTheUserDrivesSwitchesTheRiderHomeToTheDriverSide() throws Exception {
        // A stale stored ride is saved first, so the test can show it is cleared when the home
        // switches sides.
        RideRequest stale = new RideRequest();
        stale.requestId = "r-stale";
        stale.saveRide();
        User rider = backend.signIn("13900139113");
        // The signed-in user is the driver of the ride, so the rider home's check switches the
        // role to 2.
        backend.ride(rider, backend.signIn("13500135103"), 21);
        openRiderHome();
        await(() -> LocalSettings.load().appType == 2);
        // After the switch the stored ride is reset, so its requestId is empty.
        assertEquals("", RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void theDriverHomeRegistersThePushToken() throws Exception {
        User driver = backend.signIn("13500135104");
        // The token is the one in the XG preferences file. The server ends up with it prefixed by
        // "11".
        String token = backend.app.getSharedPreferences("xg_push", 0).getString("token", null);
        Robolectric.buildActivity(DriverMainActivity.class).setup();
        await(() -> backend.server.user(driver.uid).has("d_push_id"));
        // Both d_push_id and push_id hold the same prefixed token after the driver home registers
        // it.
        assertEquals("11" + token, backend.server.user(driver.uid).get("d_push_id").getAsString());
        assertEquals("11" + token, backend.server.user(driver.uid).get("push_id").getAsString());
    }

    @Test
    public void anOfferPushedWhileAwayIsTakenUpWhenTheDriverHomeResumes() throws Exception {
        User rider = backend.signIn("13900139105");
        User driver = backend.signIn("13500135105");
        // onDuty has to run before the request, so the server has a driver on duty to send the
        // offer to.
        onDuty(driver);
        String rid = requestRideAs(rider);
        JsonObject offer = lastPush(driver.uid).message;
        // Huawei's pass-through message: the push as bytes
        backend.app.sendBroadcast(new Intent("com.huawei.hms.support.api.push.action.PUSH_MSG")
                .putExtra("payload", offer.toString().getBytes("UTF-8")));
        await(() -> backend.server.acked(offer.get("id").getAsString()));
        // Handling in the background stores the offer with status 0. It is taken up only when the
        // driver home resumes.
        assertEquals(0, (int) RideRequest.loadRideRequest().status);

        Robolectric.buildActivity(DriverMainActivity.class).setup();
        await(() -> rid.equals(RideRequest.loadRideRequest().requestId));
        // Setting up the home resumes it, which moves the pending offer to status 1 under the same
        // request id.
        assertEquals(1, (int) RideRequest.loadRideRequest().status);
    }

    @Test
    public void theXiaomiReceiverHandsItsPushOn() throws Exception {
        User rider = backend.signIn("13900139106");
        String rid = requestRide();
        JsonObject push = lastPush(rider.uid).message;
        // Xiaomi's pass-through intent carries the push JSON directly under "content".
        backend.app.sendBroadcast(new Intent("com.xiaomi.mipush.action.PASS_THROUGH_MESSAGE")
                .putExtra("content", push.toString()));
        await(() -> backend.server.acked(push.get("id").getAsString()));
        assertEquals(rid, LocalSettings.load().lastRidNoResponse);
    }

    @Test
    public void aNotificationTappedWhileTheDriverHomeIsOpenIsHandledThereOnce() throws Exception {
        onDuty(backend.signIn("13500135107"));
        LocalSettings settings = LocalSettings.load();
        // The driver role must be saved before the home is built and the notification shown.
        settings.appType = 2; // the driver's role, as the role pick saves it
        settings.save();
        // The home is set up, then paused and stopped, so it is in the background when the
        // notification is posted.
        ActivityController<DriverMainActivity> home = Robolectric.buildActivity(DriverMainActivity.class).setup().pause().stop();
        backend.app.sendBroadcast(new Intent("com.tencent.android.tpush.action.NOTIFICATION_SHOWED")
                .putExtra("content", "{id:'6a1c0b9e-0000-1000-8000-000000000048',type:48,content:'',d:''}"));
        shadowOf(Looper.getMainLooper()).idle();
        String notice = backend.app.getString(R.string.r);
        // Other notifications may be posted too, so the test picks the one whose title is the
        // string r.
        Notification shown = shadowOf(backend.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> notice.equals(shadowOf(n).getContentTitle())).findFirst().get();
        // The notification's saved content intent is delivered to the existing home through
        // restart and newIntent, which is what tapping it would do.
        home.restart().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume();
        await(() -> ShadowToast.getLatestToast() != null
                && notice.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()));
        // handed on once: the resumes after it do not hand the same notification on again
        int shownToasts = ShadowToast.shownToastCount();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shownToasts, ShadowToast.shownToastCount());
    }

    // ---- helpers ----

    /** A server with the Socket.IO channel in front, the app pointed at both. */
    private SocketIOPusher pushChannel() throws Exception {
        // The rule's default server is stopped, and a new one is fronted by the channel, which
        // needs the server for pushes and acks.
        backend.server.stop();
        SocketIOPusher channel = new SocketIOPusher();
        // Port 0 is passed, and the test reads the real address back through baseUrl and pushUrl
        // instead of fixing one.
        backend.server = new BackendServer(channel).start(0);
        channel.start(0, backend.server);
        System.setProperty("ark.api.url", backend.server.baseUrl());
        System.setProperty("ark.push.url", channel.pushUrl());
        // ApiClient.init is called after the properties are set, so it sees the new server
        // address.
        ApiClient.init(backend.app);
        return channel;
    }

    /** The push channel's service, bound as the splash binds it at the app's start. */
    private void startTheApp() {
        Intent bind = new Intent(backend.app, SocketIOService.class);
        // The service instance is created by the test and kept in the service field, so tearDown
        // can destroy it.
        service = Robolectric.buildService(SocketIOService.class, bind).create().get();
        // The shadow application hands back this service's binder for the bind intent. It must be
        // registered before the splash binds, or the splash would not reach this instance.
        shadowOf(backend.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(backend.app, SocketIOService.class), service.onBind(bind));
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** The rider home as the role pick opens it; its startup check runs a second later. */
    private void openRiderHome() {
        // The one-second idle that follows lets the home's delayed startup check run.
        Robolectric.buildActivity(RiderMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String requestRide() throws Exception {
        RideRequest request = new RideRequest();
        request.srsLat = 30.25;
        request.srsLng = 120.2;
        request.sreLat = 30.26;
        request.sreLng = 120.21;
        request.carType = 1;
        // The ride is created as the current stored user, with the pickup at the same point where
        // onDuty places the driver.
        return ApiClient.service.createRideRequest(request).execute().body().requestId;
    }

    private String requestRideAs(User rider) throws Exception {
        // The current user is kept so it can be saved back after the request. This lets a rider
        // request without taking over the driver's session.
        User current = User.getInstance();
        rider.save();
        String rid = requestRide();
        current.save();
        return rid;
    }

    /** The driver, with a rental car, goes on duty at the pickup (the location service's post). */
    private void onDuty(User driver) throws Exception {
        CarUdt car = new CarUdt();
        // Status 10 stands for the rental car named in the comment above, which the server
        // requires before a driver is offered rides.
        car.status = 10;
        driver.cars.put("car", car);
        driver.save();
        DriverLocation location = new DriverLocation(driver);
        location.time = 1000L;
        location.lat = 30.25;
        location.lng = 120.2;
        // The driver's position is the pickup point of requestRide, so the server finds this
        // driver for the request.
        ApiClient.service.updateDriverGps(location).execute();
        LocalSettings settings = LocalSettings.load();
        settings.isOnDut = true;
        settings.save();
        // The amap.location property gives the app a fixed position for this test; tearDown clears
        // it.
        System.setProperty("amap.location", "30.25,120.2");
    }

    private RecordingPusher.Push lastPush(String uid) {
        List<RecordingPusher.Push> pushes = ((RecordingPusher) backend.server.getPusher()).to(uid);
        // Returns the most recent push to the uid. If the server recorded none, the list is empty
        // and get(-1) throws IndexOutOfBoundsException.
        return pushes.get(pushes.size() - 1);
    }
}
