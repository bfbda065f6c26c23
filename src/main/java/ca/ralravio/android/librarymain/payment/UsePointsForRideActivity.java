/*
 * Runs the points-redemption screen for a ride payment, using the same PointsUseActivity hooks.
 * Each hook reloads the request with RideRequest.loadPaymentRequest() instead of caching it, so
 * reads always see the last saved payment. A conversion change stores only the point count on that
 * request. No coin label is shown.
 */
package ca.ralravio.android.librarymain.payment;

import android.content.res.Resources;
import android.os.Bundle;

import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.R;

public class UsePointsForRideActivity extends PointsUseActivity {


    @Override
    public String getRideCoinLabel() {
        return "";
    }

    @Override
    public int getMaxPoints() {
        return currentUser.getTotalPts();
    }

    @Override
    public int getPointsCap() {
        RideRequest rr = RideRequest.loadPaymentRequest();
        return rr.sumPoints();
    }

    @Override
    public void onConversionChanged(CoinAmount conv) {
        RideRequest rr = RideRequest.loadPaymentRequest();
        // Only the units are kept. The money value is rebuilt from them through createConversion
        // when needed.
        rr.points = conv.units;
        rr.savePayment();
    }

    @Override
    public CoinAmount createConversion(int amountInPoints) {
        return CoinAmount.byPoints(amountInPoints);
    }

    @Override
    public int getSelectedPoints() {
        RideRequest rr = RideRequest.loadPaymentRequest();
        return rr.points;
    }

    @Override
    public CoinAmount createConversion(double b) {
        return CoinAmount.byAmount(b);
    }

    @Override
    public double getRate() {
        RideRequest rr = RideRequest.loadPaymentRequest();
        // Each ride coin of either kind takes 0.1 off the net fare rate. For example, a rate of 30
        // with rideCoins 20 and rideCoins2 10 gives 30 - 0.1*30 = 27.
        return rr.getNetFareRate() - 0.1*(rr.rideCoins + rr.rideCoins2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.points_redeem);

        Resources rx = getResources();
        String s = rx.getString(R.string.gas_station_points_redeem_rules);
        String note1s = s + ": ";
        note1.setText(note1s);

        s = "每1个积分可以兑换" + CoinAmount.RATIO + "¥";
        note2.setText(s);
        // The cap shown in note3 uses the same sumPoints() value that getPointsCap returns.
        RideRequest rr = RideRequest.loadPaymentRequest();
        s = "注:您本次行程最多可使用"+rr.sumPoints()+"积分";
        note3.setText(s);
        note4.setText(R.string.no_more_than_payment_amount);
    }
}
