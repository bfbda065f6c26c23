package ca.ralravio.android.librarymain.coins;

import ca.ralravio.android.CoinAmount;

public class CoinUtils {
    public static final double SCALE = 0.1;
    public static final double RATIO = 0.1;
    public static final double STEP = 0.1;

    /**
     * Units are scaled by SCALE, so 25 units give an amount of 2.5.
     */
    public static CoinAmount fromUnits(int units) {
        CoinAmount coins = new CoinAmount();
        coins.units = units;
        coins.amount = units * SCALE;
        return coins;
    }

    public static CoinAmount fromAmount(double amount) {
        CoinAmount coins = new CoinAmount();

        // intValue truncates toward zero, so 0.37 becomes 3 units and amount 0.3; floating error
        // can drop a unit when the quotient lands just below a whole number.
        coins.units = Double.valueOf(amount / SCALE).intValue();
        coins.amount = coins.units * SCALE;
        return coins;
    }

    /**
     * Same conversion as fromUnits.
     */
    public static CoinAmount fromCoins(int coins) {
        CoinAmount units = new CoinAmount();
        units.units = coins;
        units.amount = coins * SCALE;
        return units;
    }

    /**
     * Same truncating conversion as fromAmount.
     */
    public static CoinAmount fromValue(double value) {
        CoinAmount units = new CoinAmount();
        units.units = Double.valueOf(value / SCALE).intValue();
        units.amount = units.units * SCALE;
        return units;
    }
}
