/*
 * Checks how the coin-use screens work out what a user may spend, and the per-city pricing cache.
 * The tests give the signed-in user coin balances through BackendRule, save an order or fare for
 * the screen to read, then open the screen and compare its limit or its split against numbers
 * worked out by hand. The last test loads pricing for one city code and then for an empty one, and
 * checks what the shared CouponCache holds afterwards.
 */
package ca.ralravio.android.librarymain.payment;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.CouponCache;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;

/**
 * J37: gas coins chosen for a gas order (points and coupons: FuelTest, from a paid fill); J62: the
 * city pricing cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsUseTest {
    /**
     * BackendRule supplies the server and signIn, and resets both around each test.
     */
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void gasCoinsTakeTheCappedKindFirst() throws Exception {
        // The user holds 10 gas coins and 5 gasCoins2, and the order below allows at most 3
        // gasCoins2.
        signInWith(10, 5);
        GasTransaction order = gasOrder(100.0);
        order.gasCoins2Max = 3;
        order.save();
        UseArkGasCoinsActivity screen = Robolectric.buildActivity(UseArkGasCoinsActivity.class).setup().get();
        // The limit is 3 capped gasCoins2 plus all 10 gasCoins, which gives 13.
        assertEquals(13, screen.getLimit());
        enter(screen, "12");
        screen.findViewById(R.id.confirm).performClick();
        // The test reads back, through create(), the order that the confirm click saved.
        GasTransaction saved = GasTransaction.create();
        // Of the 12 entered, the capped kind is used up first (3), and the remaining 9 come from
        // gasCoins.
        assertEquals(3, saved.gasCoins2.intValue());
        assertEquals(9, saved.gasCoins.intValue());
    }

    @Test
    public void theUsableCoinsCoverTheWholeAmountDue() throws Exception {
        signInWith(30, 0);
        gasOrder(2.3);
        UseArkGasCoinsActivity gas = Robolectric.buildActivity(UseArkGasCoinsActivity.class).setup().get();
        // With 30 coins, an amount due of 2.3 limits the usable coins to 23, so the amount due
        // caps the limit and not the balance.
        assertEquals(gas.getString(R.string.usable) + " 23", BackendRule.text(gas, R.id.points_limit));

        User user = User.getInstance();
        user.rideCoins = 30;
        user.save();
        RideRequest fare = new RideRequest();
        // An fTotal of 230 gives the same limit of 23 out of 30 ride coins on the ride screen.
        fare.fTotal = 230;
        fare.savePayment();
        UseArkRideCoinsActivity ride = Robolectric.buildActivity(UseArkRideCoinsActivity.class).setup().get();
        assertEquals(ride.getString(R.string.usable) + " 23", BackendRule.text(ride, R.id.points_limit));
    }

    @Test
    public void cityPricingIsFetchedOnceAndCached() throws Exception {
        backend.signIn("13700137000");
        CouponPricer.loadPricing("0571");
        await(() -> CouponCache.getInstance().pricings.containsKey("0571"));
        assertNotNull(CouponCache.getInstance().pricings.get("0571"));
        // An empty city code adds no second entry, so the cache still holds only the 0571 pricing.
        CouponPricer.loadPricing("");
        assertEquals(1, CouponCache.getInstance().pricings.size());
    }

    /**
     * Signs in through the backend, then overwrites both coin balances locally and saves them so
     * the screens read these values.
     */
    private void signInWith(int gasCoins, int gasCoins2) throws Exception {
        User user = backend.signIn("13700137000");
        user.gasCoins = gasCoins;
        user.gasCoins2 = gasCoins2;
        user.save();
    }

    /**
     * Saves a gas order with the given amount due, for the coin screen to read when it opens.
     */
    private static GasTransaction gasOrder(double amount) {
        GasTransaction order = GasTransaction.create();
        order.amount = amount;
        order.priceAfterDiscount = 7.0;
        order.save();
        return order;
    }

    private static void enter(PointsUseActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.points_amount)).setText(text);
    }
}
