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
    private User rider;
    private User driver;
    private String rid;

    @Before
    public void signInAsDriver() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        rider = backend.signIn("13900139003");
        driver = backend.signIn("13500135003");
    }

    @Test
    public void tollsEnteredSettleTheEndedTrip() throws Exception {
        View view = openTolls(driver);
        int fare = backend.server.ride(rid).get("f_total").getAsInt();
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        assertEquals(RideRequest.loadRideRequest().srePlace,
                ((TextView) view.findViewById(R.id.trip_location_end)).getText().toString());
        for (int i = 0; i < 3; i++) {
            view.findViewById(R.id.toll_inc).performClick();
        }
        view.findViewById(R.id.f6).performClick();
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 30);
        JsonObject onServer = backend.server.ride(rid);
        assertEquals(30, onServer.get("status").getAsInt());
        assertEquals(300, onServer.get("fd_toll").getAsInt());
        assertEquals(fare + 300, onServer.get("f_total").getAsInt());
        assertEquals(fare + 300, onServer.get("fd_total").getAsInt());
        assertEquals(fare + 300, (int) RideRequest.loadRideRequest().fTotal);
        assertTrue(LocalSettings.load().updateMyRide);
        assertEquals(view.getContext().getString(R.string.mw), lastToast());
    }

    @Test
    public void aRefusedSettlementLeavesTheTripAndFreesTheButton() throws Exception {
        User other = backend.signIn("13500135004");
        driver.save(); // the app's user is still the first driver: the ride is the other's
        View view = openTolls(other);
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        view.findViewById(R.id.toll_inc).performClick();
        view.findViewById(R.id.f6).performClick();
        assertFalse(view.findViewById(R.id.f6).isEnabled());
        BackendRule.await(() -> view.findViewById(R.id.f6).isEnabled());
        assertEquals(view.getContext().getString(R.string.pk), lastToast());
        assertEquals(22, backend.server.ride(rid).get("status").getAsInt());
        assertEquals(22, (int) RideRequest.loadRideRequest().status);
    }

    /** A trip of the rider with the driver ended through the server's flow, stored as the server sends it, shown by RideActivity. */
    private View openTolls(User by) throws Exception {
        rid = backend.ride(rider, by, 22);
        Analytics.JSON.fromJson(backend.server.ride(rid), RideRequest.class).saveRide();
        RideActivity screen = Robolectric.buildActivity(RideActivity.class).setup().get();
        TollFragment toll = (TollFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ride_container);
        return toll.getView();
    }

    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
