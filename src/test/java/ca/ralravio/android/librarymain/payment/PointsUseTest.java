package ca.ralravio.android.librarymain.payment;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.Coupon;
import ca.ralravio.android.CouponCache;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.R;
import ca.ralravio.android.User;

/**
 * J37: points and gas coins chosen for a gas order, the coupons it holds; J62: the city pricing cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsUseTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void pointsChosenGoToTheGasOrder() throws Exception {
        signInWith(500, 0, 0);
        gasOrder(100.0, 300);
        UsePointsActivity screen = Robolectric.buildActivity(UsePointsActivity.class).setup().get();
        enter(screen, "120");
        screen.findViewById(R.id.confirm).performClick();
        assertTrue(screen.isFinishing());
        GasTransaction order = GasTransaction.create();
        assertEquals(120, order.points.intValue());
        assertEquals(12.0, order.pointsValue, 1e-9);
    }

    @Test
    public void theLimitIsWhatIsHeldTheOrderAllowsAndTheAmountCovers() throws Exception {
        signInWith(500, 0, 0);
        gasOrder(10.0, 300);
        UsePointsActivity screen = Robolectric.buildActivity(UsePointsActivity.class).setup().get();
        // 10 yuan left to pay covers 100 points, fewer than the 300 the order allows
        screen.findViewById(R.id.use_all).performClick();
        assertEquals("100", ((EditText) screen.findViewById(R.id.points_amount)).getText().toString());

        enter(screen, "101");
        screen.findViewById(R.id.confirm).performClick();
        assertEquals(screen.getString(R.string.more_than_you_can_use), toast());
        enter(screen, "");
        screen.findViewById(R.id.confirm).performClick();
        assertEquals(screen.getString(R.string.enter_an_amount), toast());
        assertFalse(screen.isFinishing());
        assertEquals(0, GasTransaction.create().points.intValue());
    }

    @Test
    public void gasCoinsTakeTheCappedKindFirst() throws Exception {
        signInWith(0, 10, 5);
        GasTransaction order = gasOrder(100.0, 0);
        order.gasCoins2Max = 3;
        order.save();
        UseArkGasCoinsActivity screen = Robolectric.buildActivity(UseArkGasCoinsActivity.class).setup().get();
        assertEquals(13, screen.getLimit());
        enter(screen, "12");
        screen.findViewById(R.id.confirm).performClick();
        GasTransaction saved = GasTransaction.create();
        assertEquals(3, saved.gasCoins2.intValue());
        assertEquals(9, saved.gasCoins.intValue());
    }

    @Test
    public void couponsOfTheGasOrderAreListed() throws Exception {
        signInWith(0, 0, 0);
        GasTransaction order = gasOrder(100.0, 0);
        Coupon coupon = new Coupon();
        coupon.amount = 1250;
        order.couponsUsed.add(coupon);
        order.save();
        CouponsActivity screen = Robolectric.buildActivity(CouponsActivity.class,
                new android.content.Intent(backend.app, CouponsActivity.class).putExtra("CouponsActivityType", CouponsActivity.TYPE_AVAILABLE)).setup().get();
        RecyclerView list = screen.findViewById(R.id.coupon_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("¥12.50", ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void cityPricingIsFetchedOnceAndCached() throws Exception {
        backend.signIn("13700137000");
        CouponPricer.loadPricing("0571");
        await(() -> CouponCache.getInstance().pricings.containsKey("0571"));
        assertNotNull(CouponCache.getInstance().pricings.get("0571"));
        CouponPricer.loadPricing("");
        assertEquals(1, CouponCache.getInstance().pricings.size());
    }

    private void signInWith(int points, int gasCoins, int gasCoins2) throws Exception {
        User user = backend.signIn("13700137000");
        user.gasCoins = gasCoins;
        user.gasCoins2 = gasCoins2;
        user.pts.put("total", points);
        user.save();
    }

    private static GasTransaction gasOrder(double amount, int stationPoints) {
        GasTransaction order = GasTransaction.create();
        order.amount = amount;
        order.priceAfterDiscount = 7.0;
        order.pts.put("s1", stationPoints);
        order.save();
        return order;
    }

    private static void enter(PointsUseActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.points_amount)).setText(text);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
