/*
 * Exercises RidesScheduledActivity, the driver's list of booked rides fetched from the server.
 * Rides are seeded as server JSON with the booked helper, the activity is built, and the test
 * waits for its adapter to fill. It then checks that only this driver's rides appear, sorted by
 * pickup time, and that they are also kept through EventPoster. Tapping a row must save that ride
 * as the current RideRequest, set LocalSettings.viewType and start RideActivity. With nothing
 * booked a toast says so.
 */
package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;

/**
 * J26: the driver's booked rides, soonest pickup first, kept as the booked rides; a tapped one
 * becomes the current ride and opens RideActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesScheduledActivityTest {
    @Rule public BackendRule backend = new BackendRule();
    private User driver;

    @Before
    public void signInAsDriver() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        driver = backend.signIn("13500135004");
    }

    @Test
    public void bookedRidesListSoonestFirstAndATappedOneOpensTheRide() throws Exception {
        long now = System.currentTimeMillis();
        // The later ride is added first, so a list that just kept the server's order would fail
        // the sorting check.
        backend.server.addRide(booked("r-late", driver.uid, now + 7_200_000, "13900000002"));
        backend.server.addRide(booked("r-soon", driver.uid, now + 3_600_000, "13900000001"));
        // Same pickup time as r-soon but a different d_id, so it must be filtered out, which
        // leaves two items.
        backend.server.addRide(booked("r-other", "another-driver", now + 3_600_000, "13900000003"));
        RidesScheduledActivity screen = Robolectric.buildActivity(RidesScheduledActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.j7);
        BackendRule.await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Position 0 shows r-soon's rider number, so the list is sorted by srs_time: now + 1 h
        // comes before now + 2 h.
        assertEquals("13900000001", ((TextView) first.findViewById(R.id.t2)).getText().toString());
        // The row's time is srs_time formatted with DateFormats.amountFormat, so the test formats
        // the same value for the expected text.
        assertEquals(DateFormats.amountFormat.format(now + 3_600_000), ((TextView) first.findViewById(R.id.x_)).getText().toString());
        // Both rides of this driver are also kept in EventPoster, apart from the adapter.
        assertEquals(2, EventPoster.load().rides.size());

        first.findViewById(R.id.ks).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(RideActivity.class.getName(), open.getComponent().getClassName());
        // The tap writes r-soon as the current ride before RideActivity opens, so the ride screen
        // reads the ride that was tapped.
        assertEquals("r-soon", RideRequest.loadRideRequest().requestId);
        assertEquals(1, LocalSettings.load().viewType);
    }

    @Test
    public void noBookedRidesSaysSo() throws Exception {
        RidesScheduledActivity screen = Robolectric.buildActivity(RidesScheduledActivity.class).setup().get();
        // The empty case is reported by a toast once the fetch comes back, so the test waits for
        // it.
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.je),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    /**
     * Every booked ride has status 10 and a p_id made from its id; only d_id, srs_time and the
     * rider number differ between rides.
     */
    private static JsonObject booked(String id, String driverId, long pickup, String riderNumber) {
        JsonObject ride = new JsonObject();
        ride.addProperty("id", id);
        ride.addProperty("status", 10);
        ride.addProperty("d_id", driverId);
        ride.addProperty("p_id", "p-" + id);
        ride.addProperty("p_number", riderNumber);
        ride.addProperty("srs_time", pickup);
        ride.addProperty("sre_place", "平海路26号");
        return ride;
    }
}
