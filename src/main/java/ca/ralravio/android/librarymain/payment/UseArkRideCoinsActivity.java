/*
 * An activity that lets the user spend ride coins on a trip, filling PointsUseActivity's hooks
 * from the saved ride payment request. It builds the rule notes on creation, supplies the spending
 * cap, unit and amount conversions and the fare rate. Each chosen amount is split between
 * rideCoins2 and rideCoins and written back. Every hook reloads the request through
 * loadPaymentRequest, so values saved by onConversionChanged are what getSelectedPoints and later
 * hooks read.
 */
package ca.ralravio.android.librarymain.payment;

import android.os.Bundle;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.librarymain.coins.CoinUtils;

public class UseArkRideCoinsActivity extends PointsUseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.ark_ride_coins);
        note1.setText(getResources().getString(R.string.ark_ride_coins_redeem_rules));
        // The rate text is the money amount of a single unit.
        String rateStr = AppUtils2.formatYuan(CoinUtils.fromUnits(1).amount);
        note2.setText(perUnitLabel + "1个" + rideCoinsLabel + exchangeLabel + rateStr + "\n");
        RideRequest rideRequest = RideRequest.loadPaymentRequest();
        // Displayed maximum uses rideCoins2Max directly, without the user's rideCoins2 limit that
        // getPointsCap applies.
        note3.setText("注：您本次行程最多可使用" + (currentUser.rideCoins + rideRequest.rideCoins2Max) + rideCoinsLabel);
        note4.setText(R.string.no_more_than_payment_amount);
    }

    @Override
    public int getPointsCap() {
        RideRequest rideRequest = RideRequest.loadPaymentRequest();
        // e.g. rideCoins 10, rideCoins2 5, rideCoins2Max 8 gives 10 + 5 = 15.
        return currentUser.rideCoins + Math.min(currentUser.rideCoins2, rideRequest.rideCoins2Max);

    }

    @Override
    public CoinAmount createConversion(int num) {
        return ca.ralravio.android.librarymain.coins.CoinUtils.fromUnits(num);
    }

    @Override
    public CoinAmount createConversion(double amount) {
        return ca.ralravio.android.librarymain.coins.CoinUtils.fromValue(amount);
    }

    /**
     * Fare rate net of the request's points, with points scaled by CoinAmount.RATIO.
     */
    @Override
    public double getRate() {
        RideRequest rideRequest = RideRequest.loadPaymentRequest();
        return rideRequest.getNetFareRate() - rideRequest.points * CoinAmount.RATIO;
    }

    @Override
    public void onConversionChanged(CoinAmount conversion) {
        RideRequest rideRequest = RideRequest.loadPaymentRequest();
        // rideCoins2 can cover at most what the user holds and what the request allows.
        int paidCoins2 = Math.min(currentUser.rideCoins2, rideRequest.rideCoins2Max);
        int paidCoins = conversion.units;
        // Take up to the capped amount from rideCoins2, the rest from rideCoins.
        rideRequest.rideCoins2 = Math.min(paidCoins, paidCoins2);
        // e.g. rideCoins2 5, rideCoins2Max 8 gives paidCoins2 5; 12 units become rideCoins2 5 and
        // rideCoins 7, while 3 units become rideCoins2 3 and rideCoins 0.
        rideRequest.rideCoins = paidCoins - rideRequest.rideCoins2;
        // Saving lets later loadPaymentRequest calls see the new split.
        rideRequest.savePayment();
    }

    /**
     * Counts all coins the user holds, with no rideCoins2Max limit, unlike getPointsCap.
     */
    @Override
    public int getMaxPoints() {
        return currentUser.rideCoins + currentUser.rideCoins2;
    }

    @Override
    public int getSelectedPoints() {
        RideRequest rideRequest = RideRequest.loadPaymentRequest();
        return rideRequest.rideCoins + rideRequest.rideCoins2;
    }

    @Override
    public String getRideCoinLabel() {
        return "";
    }
}
