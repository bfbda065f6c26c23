/*
 * Runs the driver's RideRequestService singleton on stored rides and checks what it sends to the
 * server and to its pickup listener. Each test saves a RideRequest, sets the amap.location system
 * property to choose the position that is read, and starts the service from a plain Activity. The
 * service keeps state between tests (its pickup listener, a ride in progress and lastCheckTime),
 * and tearDown clears all of it, together with the property and LocationTracker.lastLatLng. The
 * tests then wait on the server's copy of the driver or on the stored ride to see the results.
 */
package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;

/**
 * J24: the driver's location service: fixes from the location stand-in go up to the server (the
 * driver is on duty there), the pickup's nearness reaches the pickup listener, and a trip's trace
 * is cut only after the server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class RideRequestServiceTest {
    /**
     * Gives each test its own backend, which the third test shuts down to make the upload fail.
     */
    @Rule public BackendRule backend = new BackendRule();

    @After
    public void tearDown() {
        // RideRequestService.INSTANCE lives for the whole JVM, so a ride left running or a
        // listener left set would feed the next test.
        RideRequestService.INSTANCE.stopRide();
        RideRequestService.INSTANCE.pickupListener = null;
        // the next test's trip starts as in a fresh process, with no upload made yet
        ReflectionHelpers.setField(RideRequestService.INSTANCE, "lastCheckTime", 0L);
        System.clearProperty("amap.location");
        // A cached last position would otherwise let the next test start from this test's point
        // instead of its own amap.location.
        LocationTracker.lastLatLng = null;
    }

    /**
     * Saves ride r1 with its pickup at 30.0,120.0 and an accept time of now; the service reads
     * this stored ride, and the status chooses which path the test takes.
     */
    private static RideRequest ride(int status) {
        RideRequest ride = new RideRequest();
        ride.requestId = "r1";
        ride.status = status;
        ride.srsLat = 30.0;
        ride.srsLng = 120.0;
        ride.acceptTime = System.currentTimeMillis();
        ride.saveRide();
        return ride;
    }

    @Test
    public void fixesPutTheDriverOnDutyAndPickupNearnessReachesTheListener() throws Exception {
        User driver = backend.signIn("13800000001");
        ride(10);
        final List<String> heard = new ArrayList<>();
        RideRequestService.INSTANCE.pickupListener = new RideRequestService.PickupListener() {
            @Override public void onNearby() { heard.add("nearby"); }
            @Override public void onArrived() { heard.add("arrived"); }
        };
        // Latitude differs by 0.002°, about 222 m at roughly 111 km per degree, which the listener
        // must report as nearby but not yet arrived.
        System.setProperty("amap.location", "30.002,120.0"); // about 220 m from the pickup
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RideRequestService.start(activity);

        // isOnDut is set locally at the moment start returns, while the server's on_duty flag only
        // follows after the asynchronous upload, so the test waits for that one.
        assertTrue(LocalSettings.load().isOnDut);
        BackendRule.await(() -> {
            JsonObject d = backend.server.driver(driver.uid);
            return d != null && d.get("on_duty").getAsBoolean();
        });
        assertEquals(30.002, backend.server.driver(driver.uid).get("lat").getAsDouble(), 1e-6);
        assertEquals("nearby", heard.get(0));

        // 0.0002° is about 22 m, close enough for the arrived callback.
        System.setProperty("amap.location", "30.0002,120.0"); // about 22 m
        // Moves the main looper's clock forward by 3 s so that work the service scheduled there
        // runs and reads the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("arrived", heard.get(heard.size() - 1));
    }

    @Test
    public void aTripTraceIsCutOnceTheServerTookIt() throws Exception {
        backend.signIn("13800000002");
        ride(21);
        System.setProperty("amap.location", "30.01,120.01");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RideRequestService.start(activity);
        // Waits for both an end time and an empty trace, since the trace is cleared only after the
        // server has accepted the upload.
        BackendRule.await(() -> RideRequest.loadRideRequest().rreTime != 0 && RideRequest.loadRideRequest().rrList.isEmpty());
        assertEquals(30.01, RideRequest.loadRideRequest().rreLat, 1e-9);
    }

    @Test
    public void aTripTraceIsKeptWhenItsUploadFails() throws Exception {
        backend.signIn("13800000002");
        ride(21);
        System.setProperty("amap.location", "30.01,120.01");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server is stopped after sign-in but before start, so sign-in still works and only
        // the service's upload fails.
        backend.stopServer(); // the upload fails

        RideRequestService.start(activity);
        // A non-empty trace shows the service has recorded a fix, but it does not show that the
        // failed upload has come back.
        BackendRule.await(() -> !RideRequest.loadRideRequest().rrList.isEmpty());
        // The sleep and the idle let the failed request and any callback it posts to the main
        // looper finish before the stored ride is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        RideRequest kept = RideRequest.loadRideRequest();
        assertEquals("0,0;", kept.rrList);
        assertEquals(30.01, kept.rreLat, 1e-9);
    }
}
