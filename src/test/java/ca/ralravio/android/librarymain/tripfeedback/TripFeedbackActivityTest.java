/*
 * Checks TripFeedbackActivity opened from the ride history: a note is sent for the ride saved with
 * saveTmp, and empty, oversized or unknown-ride notes are refused. The screen is always opened
 * with the FromHistory extra set to true. The local checks answer at once with a toast, while
 * sending waits for the server, so only the server outcome is awaited.
 */
package ca.ralravio.android.librarymain.tripfeedback;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.FeedbackDraft;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;

/**
 * J29: a note on a ride from the rider's history, and the notes it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class TripFeedbackActivityTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void sendsTheNoteForTheRideOfTheHistory() throws Exception {
        backend.signIn("13600136000");
        RideRequest request = new RideRequest();
        request.srsLat = 30.27;
        request.srsLng = 120.15;
        request.sreLat = 30.29;
        request.sreLng = 120.2;
        // The ride is created through the API first, so the server knows its id, and then saved
        // with saveTmp as the ride the screen sends the note for.
        RideRequest ride = ApiClient.service.createRideRequest(request).execute().body();
        ride.saveTmp();

        TripFeedbackActivity screen = open();
        ((EditText) screen.findViewById(R.id.note)).setText("  the driver was kind  ");
        screen.findViewById(R.id.submit).performClick();
        // Success finishes the screen, shows the succeed toast and clears the saved draft note to
        // an empty string.
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.send_feedback_succeed), toast());
        assertEquals("", FeedbackDraft.getInstance().note);
    }

    @Test
    public void anEmptyOrTooLongNoteIsNotSent() throws Exception {
        backend.signIn("13600136000");
        TripFeedbackActivity screen = open();
        ((EditText) screen.findViewById(R.id.note)).setText("   ");
        screen.findViewById(R.id.submit).performClick();
        // A note of spaces only counts as empty, and the check runs before any request, so no
        // await is needed.
        assertEquals(screen.getString(R.string.note_cannot_empty), toast());
        ((EditText) screen.findViewById(R.id.note)).setText(new String(new char[1025]).replace('\0', 'a'));
        // A note of 1025 characters is refused as too long, again without a server call.
        screen.findViewById(R.id.submit).performClick();
        assertEquals(screen.getString(R.string.note_too_long), toast());

        // a ride the server does not know is refused
        ((EditText) screen.findViewById(R.id.note)).setText("late");
        screen.findViewById(R.id.submit).performClick();
        // No ride was saved in this test, so the server refuses the note; the count of 3 includes
        // the two local refusals above.
        await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(screen.getString(R.string.send_failed), toast());
        assertFalse(screen.isFinishing());
    }

    private TripFeedbackActivity open() {
        // FromHistory set to true opens the screen in its history mode.
        Intent intent = new Intent(backend.app, TripFeedbackActivity.class).putExtra("FromHistory", true);
        return Robolectric.buildActivity(TripFeedbackActivity.class, intent).setup().get();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
