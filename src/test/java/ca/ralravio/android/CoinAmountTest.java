/*
 * Checks how point or coin counts convert to yuan and back, and the greedy plan a GasStation
 * builds from its redeem rules. Each test builds its own values, so the two tests share no state.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;

import ca.ralravio.android.librarymain.coins.CoinUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Points and coins against yuan, and how a station's redeem rules turn points into yuan.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinAmountTest {

    @Test
    public void pointsAndCoinsAreWorthATenthOfAYuanAndAmountsBuyWholeOnes() {
        assertEquals(2.5, CoinAmount.byPoints(25).amount, 1e-9);
        // 0.37 yuan buys 3 whole tenths, so units is 3 and amount drops to 0.3; the 0.07 left over
        // is discarded, not rounded up.
        CoinAmount bought = CoinAmount.byAmount(0.37);
        assertEquals(3, bought.units);
        assertEquals(0.3, bought.amount, 1e-9);
        // An exact 0.3 must still give 3 units even though 0.3 / 0.1 in double arithmetic is just
        // under 3.
        assertEquals(3, CoinAmount.byAmount(0.3).units);
        assertEquals(1.5, CoinUtils.fromCoins(15).amount, 1e-9);
    }

    @Test
    public void stationRedeemsPointsWithItsLargestRulesFirst() {
        GasStation station = new GasStation();
        station.redeemRules.put(500, 50.0);
        station.redeemRules.put(100, 10.0);

        // 650 points: one 500 rule gives 50.0 and one 100 rule gives 10.0. The 50 left fits no
        // rule, so the plan covers 600 points for 60.0.
        CoinAmount plan = station.getRedeemPlan(650);
        assertEquals(600, plan.units);
        assertEquals(60.0, plan.amount, 1e-9);

        // 125.0 yuan: two 50.0 rules take 1000 points and two 10.0 rules take 200. The 5.0 left
        // fits no rule, giving 1200 points for 120.0.
        CoinAmount split = station.splitRedeemPoints(125.0);
        assertEquals(1200, split.units);
        assertEquals(120.0, split.amount, 1e-9);
    }
}
