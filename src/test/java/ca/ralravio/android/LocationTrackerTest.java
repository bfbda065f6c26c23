/*
 * Drives LocationTracker and AddressResolver on Robolectric's paused main looper. The fixes the
 * tracker reports are read from the FIXES system property, and each test advances the looper so
 * scheduled fixes, retries and geocode results can arrive. LocationTracker keeps the last fix, the
 * city and the ad code in static fields, so setUp resets lastLatLng and tearDown clears the
 * property; this keeps one test's fixes out of the next. The two listeners record what arrives
 * into lists that the assertions compare.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The location fixes and the reverse-geocoded addresses that the screens get through
 * LocationTracker and AddressResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    /**
     * Name of the system property that holds the fixes: latitude,longitude pairs separated by
     * semicolons and served in order.
     */
    private static final String FIXES = "amap.location";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> located = new ArrayList<>();
    private final List<AddressInfo> resolved = new ArrayList<>();
    private final List<String> resolvedTags = new ArrayList<>();

    /**
     * Each report becomes one string of city, city code and coordinates, so a whole sequence of
     * reports can be checked with a single assertEquals.
     */
    private final LocationTracker.LocationCallback screen = new LocationTracker.LocationCallback() {
        @Override
        public void onCityLocated(String city, String cityCode, LatLng latLng, AMapLocation location) {
            located.add(city + " " + cityCode + " " + latLng.latitude + "," + latLng.longitude);
        }
    };

    /**
     * The tag given to reverseGeocode comes back with its result. Keeping the tags in a parallel
     * list lets a test check that each address is matched to its own request.
     */
    private final AddressResolver.GeocodeListener picker = new AddressResolver.GeocodeListener() {
        @Override
        public void onAddressResolved(AddressInfo addressInfo, RegeocodeAddress regeocodeAddress, LatLng latLng, String tag) {
            resolved.add(addressInfo);
            resolvedTags.add(tag);
        }
    };

    @Before
    public void setUp() {
        // lastLatLng is static and survives between tests. The one-shot test's check that it stays
        // null depends on this reset.
        LocationTracker.lastLatLng = null;
    }

    @After
    public void tearDown() {
        System.clearProperty(FIXES);
    }

    private void idle() {
        // Runs the tasks already due on the main looper without moving its clock, which is enough
        // for an immediate fix or a geocode result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Moves the looper's clock forward and runs each delayed task that falls due, such as the
        // next interval fix or a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void trackerReportsEachFixWithItsCityUntilStopped() {
        System.setProperty(FIXES, "30.25852,120.16521;22.53004,113.94703");
        // With a 2000 ms interval, the first fix is reported at once and the second after the
        // clock moves 2000 ms.
        LocationTracker tracker = new LocationTracker(context, null, false, 2000, screen);

        tracker.startLocation();
        idle();
        assertEquals(List.of("杭州市 0571 30.25852,120.16521"), located);
        assertEquals(new LatLng(30.25852, 120.16521), LocationTracker.lastLatLng);
        assertEquals("杭州市", LocationTracker.city);
        assertEquals(330102, LocationTracker.adCode);

        idleFor(2000);
        assertEquals("深圳市 0755 22.53004,113.94703", located.get(1));
        assertEquals(new LatLng(22.53004, 113.94703), LocationTracker.lastLatLng);
        assertEquals(440305, LocationTracker.adCode);

        // After stopping, 10 more seconds must bring no third report.
        tracker.stopLocation();
        idleFor(10000);
        assertEquals(2, located.size());
    }

    @Test
    public void oneShotTrackerReportsOneFixAndNothingWithoutOne() {
        System.setProperty(FIXES, "30.65554,104.08081;30.63001,104.14102");
        // An interval of -1 makes the tracker one-shot. Of the two fixes, only the first is
        // reported, however long the looper runs.
        new LocationTracker(context, null, false, -1L, screen).startLocation();
        idleFor(10000);
        assertEquals(List.of("成都市 028 30.65554,104.08081"), located);

        located.clear();
        LocationTracker.lastLatLng = null;
        // With the property cleared there is no fix, so nothing is reported and lastLatLng stays
        // null across the 3 s.
        System.clearProperty(FIXES);
        new LocationTracker(context, null, false, -1L, screen).startLocation();
        idleFor(3000);
        assertEquals(List.of(), located);
        assertNull(LocationTracker.lastLatLng);
    }

    @Test
    public void oneShotTrackerWithoutAFirstFixGetsOneOnItsRetry() {
        // No property is set yet, so the first attempt finds no fix.
        new LocationTracker(context, null, false, -1L, screen).startLocation();
        idle();
        // The property is set only after the failed attempt, so the fix that arrives can only come
        // from the retry.
        System.setProperty(FIXES, "30.65554,104.08081");
        idleFor(6000); // the retry comes 5 s after the failed fix
        assertEquals(List.of("成都市 028 30.65554,104.08081"), located);
    }

    @Test
    public void resolverGivesTheNearestPlacesTitleAndStreetAddress() {
        // The resolver reports through its callback field, so the listener must be assigned before
        // any reverseGeocode call.
        AddressResolver resolver = new AddressResolver(context);
        resolver.callback = picker;

        // A place with a building has the building as title.
        resolver.reverseGeocode(new LatLng(30.24685, 120.21236), "pickup");
        idle();
        assertEquals(1, resolved.size());
        assertEquals("云帆大厦", resolved.get(0).title);
        assertEquals("杭州市上城区四季青街道富春路290号", resolved.get(0).address);
        assertEquals("pickup", resolvedTags.get(0));

        // Without one the title is the address below the district.
        resolver.reverseGeocode(new LatLng(30.65556, 104.08083), "destination");
        idle();
        assertEquals("春熙路街道春熙路南段8号", resolved.get(1).title);
        assertEquals("成都市锦江区春熙路街道春熙路南段8号", resolved.get(1).address);
        assertEquals("destination", resolvedTags.get(1));

        // Nothing within 100 m gives an empty title.
        resolver.reverseGeocode(new LatLng(31.0, 121.0), "none");
        idle();
        assertEquals("", resolved.get(2).title);
        assertEquals(3, resolved.size());
    }
}
