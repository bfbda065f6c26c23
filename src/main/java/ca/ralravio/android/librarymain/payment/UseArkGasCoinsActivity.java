package ca.ralravio.android.librarymain.payment;

import android.os.Bundle;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.R;
import ca.ralravio.android.librarymain.coins.CoinUtils;

/**
 * Splits a gas-coin payment between gasCoins2, capped per order, and gasCoins, which covers the
 * remainder.
 */
public class UseArkGasCoinsActivity extends PointsUseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.ark_gas_coins);
        note1.setText(getResources().getString(R.string.ark_gas_coins_redeem_rules));
        String rateStr = AppUtils2.formatYuan(CoinUtils.fromCoins(1).amount);
        note2.setText(perUnitLabel + "1个" + gasCoinsLabel + exchangeLabel + rateStr + "\n");
        // Shows the sum of the user's gasCoins and gasCoins2Max, which can exceed getPointsCap when
        // the user's gasCoins2 is smaller than gasCoins2Max.
        note3.setText("注：您本次加油最多可使用" + (currentUser.gasCoins + pointsManager.gasCoins2Max) + gasCoinsLabel);
        note4.setText(R.string.no_more_than_payment_amount);


    }

    @Override
    public int getPointsCap() {
        // Only the gasCoins2 part is limited by both the user's gasCoins2 and gasCoins2Max, e.g.
        // gasCoins 10, gasCoins2 5, gasCoins2Max 8 gives 15.
        return currentUser.gasCoins + Math.min(currentUser.gasCoins2, pointsManager.gasCoins2Max);

    }

    @Override
    public CoinAmount createConversion(int num) {
        return CoinUtils.fromCoins(num);
    }

    @Override
    public CoinAmount createConversion(double amount) {
        return CoinUtils.fromAmount(amount);
    }

    @Override
    public double getRate() {
        // couponsValue is divided by 100 here while the other terms are subtracted unscaled.
        return pointsManager.amount - pointsManager.discountAmount() - pointsManager.pointsValue
                - pointsManager.couponsValue / 100d;

    }

    @Override
    public void onConversionChanged(CoinAmount conversion) {
        GasTransaction transaction = GasTransaction.create();
        // Reads gasCoins2Max from a newly created transaction, not from pointsManager as
        // getPointsCap does.
        int paidCoins2 = Math.min(currentUser.gasCoins2, transaction.gasCoins2Max);
        int paidCoins = conversion.units;
        // Take up to the capped amount from gasCoins2, the rest from gasCoins.
        transaction.gasCoins2 = Math.min(paidCoins, paidCoins2);
        // Never negative, because gasCoins2 is at most paidCoins.
        transaction.gasCoins = paidCoins - transaction.gasCoins2;
        transaction.save();
    }

    @Override
    public int getMaxPoints() {
        return currentUser.gasCoins + currentUser.gasCoins2;
    }

    @Override
    public int getSelectedPoints() {
        return pointsManager.gasCoins + pointsManager.gasCoins2;
    }

    @Override
    public String getRideCoinLabel() {
        return "";
    }
}
