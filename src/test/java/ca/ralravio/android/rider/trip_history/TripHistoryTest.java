/*
 * Seeds rides on the test server, opens the trip history screen directly, waits for its list to
 * fill, then follows the first row to its details screen. BackendRule owns the server and signs in
 * before each test, and ride() ties every ride to this rider through p_id. Apart from id and end,
 * only status and time differ between rides, and they decide which rows show and in which order.
 */
package ca.ralravio.android.rider.trip_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;

/**
 * J69: the rider's trip history (opened as the system would: nothing in the app opens it) lists
 * the month's paid and driver-cancelled trips, oldest first, and a tapped one opens its details.
 */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {
    @Rule public BackendRule backend = new BackendRule();
    private User rider;

    @Before
    public void signIn() throws Exception {
        rider = backend.signIn("13900139030");
    }

    @Test
    public void theMonthsTripsListAndATappedOneShowsItsDetails() throws Exception {
        long now = System.currentTimeMillis();
        backend.server.addRide(ride("r1", 41, now - 60_000, "富春路290号"));
        // r2, an hour old, is older than r1, a minute old, so with oldest first it must be the
        // first row.
        backend.server.addRide(ride("r2", 32, now - 3_600_000, "平海路26号"));
        backend.server.addRide(ride("r3", 40, now - 1_800_000, "延安路1号")); // cancelled by the rider: not listed
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.y8);
        // The list fills after setup returns, so the test waits for exactly two rows (r1 and r2)
        // before reading any.
        BackendRule.await(() -> list.getAdapter().getItemCount() == 2);
        View row = BackendRule.firstRow(list);
        assertEquals("平海路26号", BackendRule.text(row, R.id.gf));
        // Every ride's d_name is 王建国, yet the row must read 王师傅, so the row does not show the name
        // as it is.
        assertEquals("王师傅", BackendRule.text(row, R.id.h3));

        row.performClick();
        // Robolectric only records the intent a tap starts, so the details activity is built here
        // from that intent.
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(TripHistoryDetailsActivity.class.getName(), open.getComponent().getClassName());
        TripHistoryDetailsActivity details = Robolectric.buildActivity(TripHistoryDetailsActivity.class, open).setup().get();
        assertEquals("平海路26号", ((TextView) details.findViewById(R.id.trip_location_end)).getText().toString());
        // f_total 2350 must read ¥23.50, so the fare is kept in hundredths of a yuan.
        assertEquals("¥23.50", ((TextView) details.findViewById(R.id.total_price)).getText().toString());
        // a deduction row, read-only here (no arrow): its value at the row's end, not over its label
        ViewGroup rows = details.findViewById(R.id.fare_container);
        View coupons = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(View.GONE, coupons.findViewById(R.id.item_arrow).getVisibility());
        // With the arrow gone, the value's right edge must reach the row's full width.
        assertEquals(coupons.getWidth(), coupons.findViewById(R.id.item_value).getRight());
    }

    private JsonObject ride(String id, int status, long time, String end) {
        JsonObject ride = new JsonObject();
        ride.addProperty("id", id);
        ride.addProperty("status", status);
        ride.addProperty("time", time);
        // rrs_time gets the same value as time, so either field places the ride at the same
        // moment.
        ride.addProperty("rrs_time", time);
        ride.addProperty("p_id", rider.uid);
        ride.addProperty("d_id", "d1");
        ride.addProperty("d_name", "王建国");
        ride.addProperty("srs_place", "平海路18号");
        ride.addProperty("sre_place", end);
        ride.addProperty("f_total", 2350);
        return ride;
    }
}
