/*
 * Checks which fare rows the trip payment fragment shows inside RideHistoryDetailsActivity, for
 * the ride that was last saved with saveTmp. Each case saves the ride, opens a fresh host
 * activity, and inspects the fragment's fare container, its taxi price view and its pay button.
 * The same RideRequest object is changed and saved again between the cases, so the second case
 * keeps the first case's status and fee.
 */
package ca.ralravio.android.librarymain.payment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.ride.RideHistoryDetailsActivity;

/**
 * Fare rules of the trip payment view, in the driver's trip details: a ride the rider cancelled late shows only the fee, and a
 * taxi ride shows no fare rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPaymentFragmentTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void aLateCancellationShowsOnlyTheFeeAndATaxiRideNoRows() throws Exception {
        backend.signIn("13400134000");
        RideRequest ride = new RideRequest();
        // The status and the fee are set before saveTmp, because the details screen reads the ride
        // saved there when it opens.
        ride.tripStatus = 42;
        ride.fdC = 800;
        ride.saveTmp();
        View view = showDetails();
        LinearLayout rows = view.findViewById(R.id.fare_container);
        assertEquals(1, rows.getChildCount());
        // fdC 800 is shown as ¥8.00, so the field holds hundredths of a yuan and is the only row
        // shown.
        assertEquals("¥8.00", ((TextView) rows.getChildAt(0).findViewById(R.id.item_value)).getText().toString());

        // Only carType changes, and the ride is saved again before a new host is opened, because a
        // screen already open would not reread it.
        ride.carType = 10;
        ride.saveTmp();
        view = showDetails();
        assertEquals(View.GONE, view.findViewById(R.id.fare_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.total_taxi_price).getVisibility());
        // In this case the pay button reads as the plain OK text.
        assertEquals(view.getContext().getString(R.string.ok), ((Button) view.findViewById(R.id.pay)).getText().toString());
    }

    /** The driver's trip details, as the ride history opens them for the trip it saved. */
    private static View showDetails() {
        RideHistoryDetailsActivity host = Robolectric.buildActivity(RideHistoryDetailsActivity.class).setup().get();
        // The payment fragment sits in the R.id.ia container of the host.
        return host.getSupportFragmentManager().findFragmentById(R.id.ia).getView();
    }
}
