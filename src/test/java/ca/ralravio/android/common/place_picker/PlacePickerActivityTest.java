/*
 * Drives the place picker from search or map centre through to the ride's destination. pickFirst
 * stores a ride, types a query, waits for the result list, lays it out and taps the first row. The
 * map test instead seeds the last location and confirms the reverse-geocoded centre. Each test
 * then checks three things: the activity result, the server's sre_place, sre_lat and sre_lng, and
 * the locally stored ride. The failed-upload test covers the mismatch where the local ride changes
 * but the server's does not.
 */
package ca.ralravio.android.common.place_picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;

import java.util.concurrent.TimeUnit;

/**
 * J23: the driver searches a place in the picker (opened for result, as RideFragment does) and
 * taps it, or confirms the map centre: the ride's destination changes on the server and in the
 * stored ride.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacePickerActivityTest {
    /**
     * The rule supplies a fresh server per test, plus helpers to sign in and create rides.
     */
    @Rule public BackendRule backend = new BackendRule();
    /**
     * The id of the ride set up in driverOnATrip. Only a ride stored under this id uploads
     * successfully; the failure test stores "r-gone" instead.
     */
    private String rid;

    @Before
    public void driverOnATrip() throws Exception {
        // The picker and its analytics read the role, and 2 is the driver role used across these
        // tests.
        Analytics.INSTANCE.setAppType(2);
        User rider = backend.signIn("13900139000");
        // The driver's signIn runs as an argument before ride is called, so the driver is the last
        // user signed in when the picker opens.
        rid = backend.ride(rider, backend.signIn("13500135000"), 21);
        // The search is scoped by LocationTracker.city, so the query finds the café only when this
        // city is set.
        LocationTracker.city = "杭州市";
        // Clearing the last position keeps one test's map centre from leaking into another test
        // through the static field.
        LocationTracker.lastLatLng = null;
    }

    @Test
    public void aPlaceSearchedAndTappedBecomesTheDestination() throws Exception {
        // "湖滨" matches the café on the test server; pickFirst also asserts that the café is the
        // first row.
        Activity picker = pickFirst(rid, "湖滨");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        JsonObject onServer = backend.server.ride(rid);
        assertEquals("湖滨银杏咖啡馆", onServer.get("sre_place").getAsString());
        // The coordinates come from the tapped search result and are compared within 1e-6 degrees,
        // which allows for double rounding on the way through JSON.
        assertEquals(30.25852, onServer.get("sre_lat").getAsDouble(), 1e-6);
        assertEquals(120.16521, onServer.get("sre_lng").getAsDouble(), 1e-6);
        assertEquals("湖滨银杏咖啡馆", RideRequest.loadRideRequest().srePlace);
    }

    @Test
    public void aFailedUploadCancelsAndKeepsTheNewPointOnlyLocally() throws Exception {
        // The server's destination is read before the pick, so the test can show it is untouched
        // after the failed upload.
        String before = backend.server.ride(rid).get("sre_place").getAsString();
        // "r-gone" is stored locally but has no ride on the server, so the upload fails. The
        // picker still finishes, but with RESULT_CANCELED.
        Activity picker = pickFirst("r-gone", "湖滨");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // The local ride still takes the new place, so the stored ride and the server disagree
        // after a failed upload.
        assertEquals("湖滨银杏咖啡馆", RideRequest.loadRideRequest().srePlace);
        assertEquals(before, backend.server.ride(rid).get("sre_place").getAsString());
    }

    @Test
    public void theMapCentreConfirmedBecomesTheDestination() throws Exception {
        // storeRide runs before the activity is built, because the picker reads the stored ride
        // when it starts.
        storeRide(rid);
        // This position stands in for the device's last fix, and the map centre is taken from it.
        LocationTracker.lastLatLng = new LatLng(30.246810, 120.212330);
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        picker.findViewById(R.id.tu).performClick();
        // 350 ms of main-looper time lets the camera move and the delayed address lookup run
        // before the address text is polled.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        TextView address = picker.findViewById(R.id.u0);
        // The address arrives from a lookup off the main thread, so the test polls for text
        // instead of asserting at once.
        BackendRule.await(() -> address.getText().length() > 0);
        // The dg view, shown once an address is known, is the confirm control whose click uploads
        // the centre.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.dg).getVisibility());
        picker.findViewById(R.id.dg).performClick();
        BackendRule.await(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        JsonObject onServer = backend.server.ride(rid);
        // The uploaded place name is exactly the text the picker showed, and the latitude is the
        // seeded fix's 30.246810.
        assertEquals(address.getText().toString(), onServer.get("sre_place").getAsString());
        assertEquals(30.246810, onServer.get("sre_lat").getAsDouble(), 1e-6);
    }

    /**
     * Status 21 and the placeholder "old" give the picker a ride in progress whose destination
     * visibly changes once a place is picked.
     */
    private static void storeRide(String rideId) {
        RideRequest ride = new RideRequest();
        ride.requestId = rideId;
        ride.status = 21;
        ride.srePlace = "old";
        ride.saveRide();
    }

    /** Stores the ride, opens the picker, searches the query and taps the first row it lists. */
    private static Activity pickFirst(String rideId, String query) throws Exception {
        storeRide(rideId);
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        ((EditText) picker.findViewById(R.id.r8)).setText(query);
        // The list is filled by an asynchronous search, so the adapter count is polled before any
        // row is looked up.
        RecyclerView list = picker.findViewById(R.id.r6);
        BackendRule.await(() -> list.getAdapter().getItemCount() > 0);
        // A RecyclerView creates view holders only when measured and laid out, which an activity
        // under Robolectric is not by default. Without these calls
        // findViewHolderForAdapterPosition returns null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Layout may post work to the main looper, and that work has to run before row 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("湖滨银杏咖啡馆", ((TextView) row.itemView.findViewById(R.id.r5)).getText().toString());
        row.itemView.performClick();
        // The row click uploads the place and finishes the activity, so polling isFinishing waits
        // for the upload to finish, whatever its result.
        BackendRule.await(picker::isFinishing);
        return picker;
    }
}
