/*
 * Checks a GasTransaction's arithmetic: litres from the amount and the listed price, the per-litre
 * discount, and the balance left after points, coins and coupons. It also checks the reward coins
 * a GasStation grants for the same fill-up. fillUp builds a fresh transaction for every call, so a
 * change made in one test never reaches another.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A fill-up's litres, station discount, what is left to pay after points, coins and coupons, and
 * the coins the station rewards.
 */
@RunWith(RobolectricTestRunner.class)
public class GasTransactionTest {

    private static GasTransaction fillUp() {
        GasTransaction fill = new GasTransaction();
        fill.gasType = "#92";
        fill.amount = 100.0;
        // The listed price is this price plus both discounts, 2.8 + 0.1 + 0.1 = 3.00, which the
        // litre and discount checks below depend on.
        fill.priceAfterDiscount = 2.8;
        fill.memberDiscount = 0.1;
        fill.arkDiscount = 0.1;
        return fill;
    }

    @Test
    public void litresAndDiscountFollowTheListedPrice() {
        GasTransaction fill = fillUp();
        // 100 at 3.00 a litre
        assertEquals(33.33, fill.calculateQuantity(), 1e-9);
        // 0.20 off each litre, floored to cents
        assertEquals(6.66, fill.discountAmount(), 1e-9);
        // The net is the 100.0 amount less the 6.66 floored discount.
        assertEquals(93.34, fill.netAmount(), 1e-9);
    }

    @Test
    public void remainingBalanceTakesOffPointsCoinsAndCoupons() {
        GasTransaction fill = fillUp();
        fill.pointsValue = 2.0;
        fill.gasCoins = 30;
        fill.gasCoins2 = 20;
        // couponsValue counts cents, so 250 is 2.50. The coins from both counters, 30 + 20, are
        // worth 5.00 at a tenth each.
        fill.couponsValue = 250;
        // 100 - 2.00 points - 5.00 for 50 coins - 6.66 discount - 2.50 coupons
        assertEquals(5.0, fill.totalGasCoins(), 1e-9);
        assertEquals(83.84, fill.remainingBalance(), 1e-9);
    }

    @Test
    public void stationRewardsTheBetterOfPerYuanAndPerLitreCoins() {
        GasStation station = new GasStation();
        GasPointReward rule = new GasPointReward();
        rule.rewardType = "#92";
        rule.highPoint = 0.1;
        rule.lowPoint = 0.5;
        // The two rates give 9 coins for the 93.34 yuan net and 16 for the 33.33 litres, each cut
        // down to a whole coin, and the larger count is granted.
        station.rewardRules.add(rule);

        // 93.34 yuan gives 9 coins, 33.33 litres give 16
        assertEquals(16, station.calculateRewardCoins(fillUp(), new User()));
    }
}
