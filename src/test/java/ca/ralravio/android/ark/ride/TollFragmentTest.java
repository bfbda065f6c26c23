/*
 * Walks RideActivity's toll screen for a driver through trips that the server flow has ended. The
 * rider and the driver sign in, and backend.ride together with backend.call move a ride through
 * the server. show converts the server's ride JSON into the stored RideRequest and builds
 * RideActivity, whose ride_container must then hold a TollFragment. The tests wait for the
 * drop-off address to resolve, tap toll_inc and the f6 button, and then compare the server's ride,
 * the stored ride, pushes, balances and toasts. Fields rid and screen are overwritten by each
 * openTolls, paidInTheTrip or show call, so they always refer to the ride and screen shown last.
 */
package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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
import ca.ralravio.android.librarymain.payment.TripFareItem;
import ca.ralravio.android.server.RecordingPusher;

/**
 * J25: an ended trip opens the toll screen in RideActivity, its fare listed row by row as the
 * app prices it; the drop-off address is resolved from its point, the driver adds 3 yuan of tolls
 * and settles: both totals on the server take them and the ride is fetched again. The tolls of a
 * ride whose fixed price was paid in the trip end it, or are owed alone.
 */
@RunWith(RobolectricTestRunner.class)
public class TollFragmentTest {
    @Rule public BackendRule backend = new BackendRule();
    private User rider;
    private User driver;
    private String rid;
    private RideActivity screen;

    @Before
    public void signInAsDriver() throws Exception {
        // The driver signs in last, so the driver is the app's user when screens open; the second
        // test relies on this by calling driver.save() after a later sign-in.
        Analytics.INSTANCE.setAppType(2);
        rider = backend.signIn("13900139003");
        driver = backend.signIn("13500135003");
    }

    @Test
    public void tollsEnteredSettleTheEndedTrip() throws Exception {
        View view = openTolls(driver);
        // The fare is read before any tolls are added, so every expected total below is this fare
        // + 300.
        int fare = backend.server.ride(rid).get("f_total").getAsInt();
        // The stored ride's srePlace changes after an address is resolved from its end point, so
        // the test waits for it before comparing it with the end text on screen.
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        assertEquals(RideRequest.loadRideRequest().srePlace,
                ((TextView) view.findViewById(R.id.trip_location_end)).getText().toString());
        // Three taps of toll_inc give 300 hundredths, that is ¥3 of tolls.
        for (int i = 0; i < 3; i++) {
            view.findViewById(R.id.toll_inc).performClick();
        }
        view.findViewById(R.id.f6).performClick();
        // The stored ride reaching status 30 shows that the app fetched the ride again after
        // settling, not just that the server changed it.
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 30);
        JsonObject onServer = backend.server.ride(rid);
        assertEquals(30, onServer.get("status").getAsInt());
        assertEquals(300, onServer.get("fd_toll").getAsInt());
        assertEquals(fare + 300, onServer.get("f_total").getAsInt());
        assertEquals(fare + 300, onServer.get("fd_total").getAsInt());
        // The stored fTotal also holds fare + 300, so the ride fetched again has replaced the
        // local copy.
        assertEquals(fare + 300, (int) RideRequest.loadRideRequest().fTotal);
        assertTrue(LocalSettings.load().updateMyRide);
        assertEquals(view.getContext().getString(R.string.mw), lastToast());
    }

    @Test
    public void aRefusedSettlementLeavesTheTripAndFreesTheButton() throws Exception {
        User other = backend.signIn("13500135004");
        driver.save(); // the app's user is still the first driver: the ride is the other's
        // The ride belongs to the other driver while the app's user is the first one, so the
        // server refuses the settlement.
        View view = openTolls(other);
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        view.findViewById(R.id.toll_inc).performClick();
        view.findViewById(R.id.f6).performClick();
        // The button is disabled as soon as it is clicked, before the request comes back, so it
        // cannot be clicked twice.
        assertFalse(view.findViewById(R.id.f6).isEnabled());
        BackendRule.await(() -> view.findViewById(R.id.f6).isEnabled());
        assertEquals(view.getContext().getString(R.string.pk), lastToast());
        // After the refusal both the server and the stored ride keep status 22.
        assertEquals(22, backend.server.ride(rid).get("status").getAsInt());
        assertEquals(22, (int) RideRequest.loadRideRequest().status);
    }

    @Test
    public void atTheTollsOfARidePaidInTheTripNoTollEndsItAndATollIsOwedAlone() throws Exception {
        // Credits the rider's balance so that paying the fixed price during the trip can succeed.
        backend.server.credit(rider.uid, 100);
        View view = show(paidInTheTrip());
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        // With no toll the trip is finished: the activity moves on to RideFragment2 and the server
        // status becomes 32.
        view.findViewById(R.id.f6).performClick();                          // no toll: the ride is done
        BackendRule.await(() -> screen.getSupportFragmentManager().findFragmentById(R.id.ride_container) instanceof RideFragment2);
        assertEquals(32, backend.server.ride(rid).get("status").getAsInt());
        // Two pushes of type 33 to the rider are expected across the payment and the end of the
        // ride.
        assertEquals(2, ((RecordingPusher) backend.server.getPusher()).to(rider.uid).stream().filter(push -> push.type() == 33).count());
        // the driver was told of his income when the rider paid, and not again
        assertEquals(1, ((RecordingPusher) backend.server.getPusher()).to(driver.uid).stream().filter(push -> push.type() == 32).count());

        // A second ride, paid the same way, for the case with a toll.
        view = show(paidInTheTrip());
        BackendRule.await(() -> RideRequest.loadRideRequest().srePlace.contains("富春路290号"));
        view.findViewById(R.id.toll_inc).performClick();                    // ¥1 of tolls: owed alone
        view.findViewById(R.id.f6).performClick();
        BackendRule.await(() -> RideRequest.loadRideRequest().status == 30);
        // A single tap adds ¥1, and the server asks for payment_amount 1.0, only the toll and not
        // the fixed price again.
        assertEquals(1.0, backend.server.ride(rid).get("payment_amount").getAsDouble(), 1e-9);
        double driverHad = backend.server.user(driver.uid).get("balance").getAsDouble();
        backend.call(rider, "POST", "ride/payment/pay/xm", "{id:'" + rid + "',payment_method:1000}");
        assertEquals(32, backend.server.ride(rid).get("status").getAsInt());
        // Paying that amount ends the ride with status 32 and adds exactly the toll, 1.0, to the
        // driver's balance.
        assertEquals(driverHad + 1, backend.server.user(driver.uid).get("balance").getAsDouble(), 1e-9);
    }

    @Test
    public void theFareIsListedAsTheAppPricesItNightAndLongDistanceTooAndNoTimeForAComfortRide() throws Exception {
        // This ride is started and ended here with a chosen time and distance, not with openTolls.
        rid = backend.ride(rider, driver, 10);
        long night = 1709307000000L; // 2024-03-01 23:30 China time: 20 minutes, 12 km
        backend.call(driver, "POST", "ride/onroute/trip_starts", "{id:'" + rid + "',rrs_lat:30.25,rrs_lng:120.2,rrs_time:" + night + "}");
        // The trip ends 1,200,000 ms (20 minutes) after it starts, with rr_dist 12000 for the 12
        // km in the comment.
        backend.call(driver, "POST", "ride/onroute/trip_ends", "{id:'" + rid + "',rre_lat:30.35,rre_lng:120.2,rre_time:"
                + (night + 1_200_000) + ",rr_dist:12000}");
        ViewGroup rows = show(rid).findViewById(R.id.fare_container);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only TripFareItem children are read, so any other views inside fare_container are
            // skipped.
            if (row instanceof TripFareItem) {
                shown.append(BackendRule.text(row, R.id.item_label)).append(' ').append(BackendRule.text(row, R.id.item_value)).append('\n');
            }
        }
        // No time-based row is expected even though the trip lasted 20 minutes; each row is the
        // label, a space and the value.
        assertEquals("base fee ¥13.00\ndistance (12.00公里) ¥32.40\nlong distance fee (2.00公里) ¥3.00\nnight fee (12.00公里) ¥18.00\n",
                shown.toString());
        // The rows add up to the server's total: 13.00 + 32.40 + 3.00 + 18.00 = ¥66.40, which is
        // 6640 in hundredths.
        assertEquals(6640, backend.server.ride(rid).get("f_total").getAsInt());
    }

    /** A trip of the rider with the driver ended through the server's flow, shown by RideActivity. */
    private View openTolls(User by) throws Exception {
        // Status 22 is the state that makes RideActivity show the toll screen, as show expects.
        rid = backend.ride(rider, by, 22);
        return show(rid);
    }

    /** A trip whose fixed price (¥30) the rider paid from the balance during the trip, then ended. */
    private String paidInTheTrip() {
        // Status 21 is used so the fixed price can be set and paid before trip_ends is called.
        rid = backend.ride(rider, driver, 21);
        backend.call(driver, "POST", "ride/payment/fixed_price", "{id:'" + rid + "',f_fix:3000}");
        // The rider pays during the trip, before it ends, which is the case these tolls are tested
        // against.
        backend.call(rider, "POST", "ride/payment/pay/xm", "{id:'" + rid + "',payment_method:1000}");
        backend.call(driver, "POST", "ride/onroute/trip_ends", "{id:'" + rid + "',rre_lat:30.24681,rre_lng:120.21233}");
        return rid;
    }

    /** The ride stored as the server sends it, shown by RideActivity: the toll screen's view. */
    private View show(String rid) {
        // Stores the ride exactly as the server sends it, parsed with Analytics.JSON, so
        // RideActivity opens on the server's current state.
        Analytics.JSON.fromJson(backend.server.ride(rid), RideRequest.class).saveRide();
        screen = Robolectric.buildActivity(RideActivity.class).setup().get();
        // The cast throws if the activity chose a different fragment, so it also checks that this
        // ride state leads to the toll screen.
        TollFragment toll = (TollFragment) screen.getSupportFragmentManager().findFragmentById(R.id.ride_container);
        return toll.getView();
    }

    private static String lastToast() {
        // Reads the text view of the latest toast, so it fails if no toast has been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
