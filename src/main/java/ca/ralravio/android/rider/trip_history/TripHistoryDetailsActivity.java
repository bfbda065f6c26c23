/*
 * Builds a trip details screen. The toolbar becomes the action bar with an up arrow, and a fixed
 * title goes in a separate text view. The fragment slot is filled with the read-only trip
 * fragment, and the up arrow is routed to back handling.
 */
package ca.ralravio.android.rider.trip_history;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.ark.R;
import ca.ralravio.android.librarymain.payment.TripPaymentFragment;

/**
 * One past trip of the rider, opened from TripHistoryActivity with no extras: the trip travels in
 * the tmp slot (RideRequest.saveTmp), which the passenger's read-only TripPaymentFragment shows.
 */
public class TripHistoryDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_history_details_activity);

        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden, so the text view set below is the only title
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.xj)).setText(R.string.rider_trip_details_title);

        // passenger's view (not the driver's), not paying: reads the tmp slot
        TripPaymentFragment details = TripPaymentFragment.newInstance(false, false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace runs on every onCreate. After a recreation, the fragment the manager restored is
        // swapped for a fresh one.
        transaction.replace(R.id.ia, details);
        // commit is asynchronous: the fragment is attached after onCreate returns, not here.
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home item is handled as back, which closes this screen. The superclass's result
            // is still returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
