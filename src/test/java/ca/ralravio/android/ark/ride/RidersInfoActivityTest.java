/*
 * Checks the passenger cards that RidersInfoActivity builds from the passengerInfo of the stored
 * ride. storeRideWith signs in a driver and saves a RideRequest that holds the given Transaction
 * objects. The activity is then built and its RecyclerView laid out, so the bound rows can be read
 * through the text helper. The first test checks the formatting of each field and the dial Intent.
 * The second scrolls a long list to check that recycled rows do not keep the badge of the rows
 * they replace.
 */
package ca.ralravio.android.ark.ride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.Transaction;
import ca.ralravio.android.ark.R;

/**
 * J30: the passengers of the stored ride as cards: name, masked id number, phone tail, fee, and
 * the badge for type 40/41; the call button dials the full number.
 */
@RunWith(RobolectricTestRunner.class)
public class RidersInfoActivityTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void theStoredRidesPassengersShowAsCards() throws Exception {
        // Li has every field filled and type 41, so the first card shows each format and the
        // badge; Wu has only name and number, with fee and type left at their defaults.
        Transaction li = new Transaction();
        li.name = "Li";
        li.number = "13912345678";
        li.riderId = "330102199001011234";
        li.fee = 12345;
        li.type = 41;
        Transaction wu = new Transaction();
        wu.name = "Wu";
        wu.number = "110";
        storeRideWith(li, wu);

        // No await is needed here: the passengers come from the stored ride, not from a server
        // fetch.
        RidersInfoActivity screen = Robolectric.buildActivity(RidersInfoActivity.class).setup().get();
        RecyclerView cards = screen.findViewById(R.id.nt);
        cards.measure(1080, 1920);
        cards.layout(0, 0, 1080, 1920);
        assertEquals(2, cards.getAdapter().getItemCount());
        View first = cards.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Li", text(first, R.id.pe));
        // The id number keeps its first six and last four digits and masks the eight in between:
        // 330102 + XXXXXXXX + 1234, 18 characters as in the input.
        assertEquals("330102XXXXXXXX1234", text(first, R.id.jk));
        // Only the last four digits 5678 of 13912345678 are shown, after the 尾号 prefix.
        assertEquals("尾号5678", text(first, R.id.qa));
        // fee 12345 is in hundredths, so it shows as ¥123.45.
        assertEquals("¥123.45", text(first, R.id.hx));
        assertEquals(View.VISIBLE, first.findViewById(R.id.v3).getVisibility());
        View second = cards.findViewHolderForAdapterPosition(1).itemView;
        // A three-digit number like 110 is shown as is, with no tail prefix.
        assertEquals("110", text(second, R.id.qa));
        assertEquals(View.GONE, second.findViewById(R.id.v3).getVisibility());

        first.findViewById(R.id.dn).performClick();
        // The dial Intent is started only after the main looper runs, so the test idles it before
        // asking for the next started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals("tel:13912345678", dial.getData().toString());
    }

    @Test
    public void cardsScrolledIntoViewKeepNoBadgeOfTheCardsTheyReplace() throws Exception {
        Transaction[] passengers = new Transaction[20];
        for (int i = 0; i < passengers.length; i++) {
            passengers[i] = new Transaction();
            passengers[i].name = "P" + i;
            // Only the first of 20 passengers has type 41, so after scrolling one screen down no
            // bound card should show the badge.
            passengers[i].type = i == 0 ? 41 : 0;
        }
        storeRideWith(passengers);

        RidersInfoActivity screen = Robolectric.buildActivity(RidersInfoActivity.class).setup().get();
        RecyclerView cards = screen.findViewById(R.id.nt);
        BackendRule.firstRow(cards);
        // Scrolling 1920 px moves the first card off screen, and its view holder can be reused for
        // a later card, which must hide the badge itself.
        cards.scrollBy(0, 1920); // a screen down: the cards that left are bound again for the ones that come
        for (int i = 0; i < cards.getChildCount(); i++) {
            assertEquals(View.GONE, cards.getChildAt(i).findViewById(R.id.v3).getVisibility());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A driver signed in whose stored ride carries the passengers. */
    private void storeRideWith(Transaction... passengers) throws Exception {
        // App type 2 is set before sign-in, the same as in the other driver-side tests.
        Analytics.INSTANCE.setAppType(2);
        backend.signIn("13500135001");
        RideRequest ride = new RideRequest();
        ride.requestId = "r1";
        for (Transaction passenger : passengers) {
            // Cards follow the order of passengerInfo, so the first argument becomes position 0.
            ride.passengerInfo.add(passenger);
        }
        ride.saveRide();
    }
}
