/*
 * Runs the points-redemption screen for a purchase whose state lives in pointsManager, filling in
 * the hooks of PointsUseActivity. The user's balance comes from the User singleton, and the
 * per-purchase cap comes from pointsManager.totalPoints(). Each conversion change is written back
 * to pointsManager and saved. onCreate fills the four note views only after super.onCreate
 * returns.
 */
package ca.ralravio.android.librarymain.payment;

import android.content.res.Resources;
import android.os.Bundle;

import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.User;
import ca.ralravio.android.R;

public class UsePointsActivity extends PointsUseActivity {

    @Override
    public String getRideCoinLabel() {
        return gasCoinsLabel;
    }

    @Override
    public int getMaxPoints() {
        return User.getInstance().getTotalPts();
    }

    @Override
    public int getPointsCap() {
        return pointsManager.totalPoints();
    }

    @Override
    public void onConversionChanged(CoinAmount conv) {
        // Both the point count and its money value are copied before save(), so the stored state
        // always matches one whole conversion.
        pointsManager.points = conv.units;
        pointsManager.pointsValue = conv.amount;
        pointsManager.save();
    }

    @Override
    public CoinAmount createConversion(int amountInPoints) {

        return CoinAmount.byPoints(amountInPoints);
    }

    @Override
    public int getSelectedPoints() {
        return pointsManager.points;
    }

    @Override
    public CoinAmount createConversion(double b) {
        return CoinAmount.byAmount(b);
    }

    @Override
    public double getRate() {
        // The amount left to pay is reduced by the discount, gas coins and coupons. For example,
        // amount 50, discount 5, gas coins 3 and couponsValue 200 give 50 - 5 - 3 - 200/100 = 40.
        double rate = pointsManager.amount  - pointsManager.discountAmount() - pointsManager.totalGasCoins();
        rate = rate - pointsManager.couponsValue/100.;
        return rate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.gas_station_points);

        Resources rx = getResources();
        String s = rx.getString(R.string.gas_station_points_redeem_rules);
        // The station label comes first, followed by the shared rules text and a colon.
        String note1s = pointsManager.stationLabel() + s + ": ";
        note1.setText(note1s);

        s = "每1个积分可以兑换" + CoinAmount.RATIO + "¥";
        note2.setText(s);
        // The cap shown to the user comes from the same totalPoints() call that getPointsCap returns.
        s = "注:您本次加油最多可使用"+pointsManager.totalPoints()+"积分";
        note3.setText(s);
        note4.setText(R.string.no_more_than_payment_amount);
    }
}
