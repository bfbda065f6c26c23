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
import ca.ralravio.android.librarymain.profile.PreferencesActivity;

/**
 * Fare rules of the trip payment view: a ride the rider cancelled late shows only the fee, and a
 * taxi ride shows no fare rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPaymentFragmentTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void aLateCancellationShowsOnlyTheFeeAndATaxiRideNoRows() throws Exception {
        backend.signIn("13400134000");
        RideRequest ride = new RideRequest();
        ride.tripStatus = 42;
        ride.fdC = 800;
        ride.saveTmp();
        View view = show(TripPaymentFragment.newInstance(true, false));
        LinearLayout rows = view.findViewById(R.id.fare_container);
        assertEquals(1, rows.getChildCount());
        assertEquals("¥8.00", ((TextView) rows.getChildAt(0).findViewById(R.id.item_value)).getText().toString());

        ride.carType = 10;
        ride.saveTmp();
        view = show(TripPaymentFragment.newInstance(true, false));
        assertEquals(View.GONE, view.findViewById(R.id.fare_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.total_taxi_price).getVisibility());
        assertEquals(view.getContext().getString(R.string.ok), ((Button) view.findViewById(R.id.pay)).getText().toString());
    }

    private static View show(TripPaymentFragment fragment) {
        PreferencesActivity host = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }
}
