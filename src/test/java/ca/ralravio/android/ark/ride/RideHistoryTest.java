/*
 * Drives the driver's ride history and its details screen against the server held by BackendRule.
 * Each test signs in a driver, seeds rides on that server, builds RideHistoryActivity and waits
 * for its fetch to finish. The first test then follows the Intent of a tapped row into
 * RideHistoryDetailsActivity and on to TripFeedbackActivity. The other tests check the toast shown
 * when no trip is found. The ride helper builds the server's ride JSON for the signed-in driver,
 * with an empty start place so the start address has to come from the point.
 */
package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.librarymain.tripfeedback.TripFeedbackActivity;

/**
 * J27: the driver's past trips of the week, only those ended, settled or paid; J28: a tapped trip's
 * details with the pickup address resolved from its point, and the feedback link.
 */
@RunWith(RobolectricTestRunner.class)
public class RideHistoryTest {
    /**
     * A new BackendRule for each test, so rides added in one test never reach another.
     */
    @Rule public BackendRule backend = new BackendRule();
    private User driver;

    @Before
    public void signInAsDriver() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        driver = backend.signIn("13500135002");
    }

    @Test
    public void paidTripsListAndATappedOneShowsItsDetails() throws Exception {
        long now = System.currentTimeMillis();
        // Two rides of the same driver, with statuses 32 and 41 and times one hour and half an
        // hour ago; the wait below expects only one of them to be listed.
        backend.server.addRide(ride("r1", 32, now - 3_600_000));
        backend.server.addRide(ride("r2", 41, now - 1_800_000));
        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.j7);
        // The list fills in asynchronously, so the test polls for the item count before it reads
        // any rows.
        BackendRule.await(() -> list.getAdapter().getItemCount() == 1);
        // Robolectric does not lay out views on its own; measuring and laying out at a phone-sized
        // frame creates the view holder for position 0, so findViewHolderForAdapterPosition does
        // not return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // fd_total is 1550 in hundredths, so the row shows ¥15.50.
        assertEquals("¥15.50", ((TextView) row.findViewById(R.id.h_)).getText().toString());
        assertEquals("平海路26号", ((TextView) row.findViewById(R.id.gf)).getText().toString());

        row.performClick();
        // The row click only starts an Intent; the details activity is built from that same
        // Intent, so it receives whatever extras the list put in it.
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(RideHistoryDetailsActivity.class.getName(), open.getComponent().getClassName());
        RideHistoryDetailsActivity details = Robolectric.buildActivity(RideHistoryDetailsActivity.class, open).setup().get();
        TextView start = details.findViewById(R.id.trip_location_start);
        // srs_place is empty in the seeded ride, so the start text can only appear after an
        // address is resolved from srs_lat/srs_lng; the test waits for that text instead of
        // reading it at once.
        BackendRule.await(() -> start.getText().toString().contains("平海路18号"));
        assertEquals("平海路26号", ((TextView) details.findViewById(R.id.trip_location_end)).getText().toString());
        // The j4 view is the feedback link; its click must start TripFeedbackActivity.
        details.findViewById(R.id.j4).performClick();
        assertEquals(TripFeedbackActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noTripsAfterFiveEarlierWeeksSaysSo() throws Exception {
        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        // With no rides seeded the activity keeps asking until it gives up, so the test waits for
        // the toast instead of checking it right away.
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(history.getString(R.string.je),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        // An empty history leaves the adapter with zero items, not just a toast over a stale list.
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.j7)).getAdapter().getItemCount());
    }

    @Test
    public void aWeekWithOnlyADriverlessTripStillEndsInNoTrips() throws Exception {
        // the week the sixth request asks for, after five empty ones
        JsonObject driverless = ride("r3", 32, System.currentTimeMillis() - 38 * 24 * 3_600_000L);
        // An empty d_number marks the ride as driverless; it is 38 days old, and 38 × 24 ×
        // 3,600,000 = 3,283,200,000 ms. The L suffix keeps that product in long, since it is
        // larger than Integer.MAX_VALUE.
        driverless.addProperty("d_number", "");
        backend.server.addRide(driverless);
        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(history.getString(R.string.je),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    /**
     * Every ride belongs to the signed-in driver (d_id, d_number) and carries the same places,
     * point and fd_total, so the tests differ only in id, status and time.
     */
    private JsonObject ride(String id, int status, long time) {
        JsonObject ride = new JsonObject();
        ride.addProperty("id", id);
        ride.addProperty("status", status);
        ride.addProperty("time", time);
        ride.addProperty("rrs_time", time);
        ride.addProperty("d_id", driver.uid);
        ride.addProperty("d_number", driver.number);
        ride.addProperty("p_id", "p1");
        // Left empty on purpose, so the details screen has to resolve the start address from the
        // point below.
        ride.addProperty("srs_place", "");
        ride.addProperty("srs_lat", 30.258520);
        ride.addProperty("srs_lng", 120.165210);
        ride.addProperty("sre_place", "平海路26号");
        ride.addProperty("fd_total", 1550);
        return ride;
    }
}
