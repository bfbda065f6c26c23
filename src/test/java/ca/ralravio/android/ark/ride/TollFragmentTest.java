package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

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
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;

/**
 * J25: an ended trip opens the toll screen in RideActivity; the drop-off address is resolved from
 * its point, the driver adds 3 yuan of tolls and settles: both totals on the server take them and
 * the ride is fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class TollFragmentTest {
    @Rule public BackendRule backend = new BackendRule();
    private User driver;

    @Before
    public void signInAsDriver() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        driver = backend.signIn("13500135003");
    }

    @Test
    public void tollsEnteredSettleTheEndedTrip() throws Exception {
        View view = openTolls(driver.uid);
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        assertEquals(RideRequest.loadRideRequest().srePlace,
                ((TextView) view.findViewById(R.id.trip_location_end)).getText().toString());
        for (int i = 0; i < 3; i++) {
            view.findViewById(R.id.toll_inc).performClick();
        }
        view.findViewById(R.id.f6).performClick();
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 30);
        JsonObject onServer = backend.server.ride("r1");
        assertEquals(30, onServer.get("status").getAsInt());
        assertEquals(300, onServer.get("fd_toll").getAsInt());
        assertEquals(2300, onServer.get("f_total").getAsInt());
        assertEquals(2100, onServer.get("fd_total").getAsInt());
        assertEquals(2300, (int) RideRequest.loadRideRequest().fTotal);
        assertTrue(LocalSettings.load().updateMyRide);
        assertEquals(view.getContext().getString(R.string.mw), lastToast());
    }

    @Test
    public void aRefusedSettlementLeavesTheTripAndFreesTheButton() throws Exception {
        View view = openTolls("another-driver");
        BackendRule.await(() -> !RideRequest.loadRideRequest().srePlace.isEmpty());
        view.findViewById(R.id.toll_inc).performClick();
        view.findViewById(R.id.f6).performClick();
        assertFalse(view.findViewById(R.id.f6).isEnabled());
        BackendRule.await(() -> view.findViewById(R.id.f6).isEnabled());
        assertEquals(view.getContext().getString(R.string.pk), lastToast());
        assertEquals(22, backend.server.ride("r1").get("status").getAsInt());
        assertEquals(22, (int) RideRequest.loadRideRequest().status);
    }

    /** An ended trip of driverId on the server, stored as the current ride, shown by RideActivity. */
    private View openTolls(String driverId) {
        JsonObject ride = new JsonObject();
        ride.addProperty("id", "r1");
        ride.addProperty("status", 22);
        ride.addProperty("d_id", driverId);
        ride.addProperty("p_id", "p1");
        ride.addProperty("f_total", 2000);
        ride.addProperty("fd_total", 1800);
        ride.addProperty("rre_lat", 30.246810);
        ride.addProperty("rre_lng", 120.212330);
        backend.server.addRide(ride);
        RideRequest local = new RideRequest();
        local.requestId = "r1";
        local.status = 22;
        local.fTotal = 2000;
        local.fdTotal = 1800;
        local.rreLat = 30.246810;
        local.rreLng = 120.212330;
        local.saveRide();
        RideActivity screen = Robolectric.buildActivity(RideActivity.class).setup().get();
        TollFragment toll = (TollFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ride_container);
        return toll.getView();
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
