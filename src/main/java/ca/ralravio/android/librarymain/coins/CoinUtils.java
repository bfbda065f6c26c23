/*
 * Converts between whole coin units and decimal amounts, where one unit is worth SCALE.
 */
package ca.ralravio.android.librarymain.coins;

import ca.ralravio.android.CoinAmount;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CoinUtils {
    public static final double SCALE = 0.1;
    public static final double RATIO = 0.1;
    public static final double STEP = 0.1;

    /**
     * Keeps the units unchanged and derives the amount by multiplying by SCALE, so 25 units give
     * about 2.5.
     */
    public static CoinAmount fromUnits(int units) {
        CoinAmount coins = new CoinAmount();
        coins.units = units;
        coins.amount = units * SCALE;
        return coins;
    }

    public static CoinAmount fromAmount(double amount) {
        CoinAmount coins = new CoinAmount();

        // Truncates toward zero, so 0.37 becomes 3 units and amount 0.3; the division is done in
        // decimal so a quotient such as 0.3 / 0.1 stays a whole number.
        coins.units = BigDecimal.valueOf(amount)
                .divide(BigDecimal.valueOf(SCALE), 0, RoundingMode.DOWN).intValue();
        // The amount is rebuilt from the truncated units, so it never keeps the dropped fraction.
        coins.amount = coins.units * SCALE;
        return coins;
    }

    /**
     * Does the same as fromUnits: the count becomes the units and the amount is count times SCALE.
     */
    public static CoinAmount fromCoins(int coins) {
        CoinAmount units = new CoinAmount();
        units.units = coins;
        units.amount = coins * SCALE;
        return units;
    }

    public static CoinAmount fromValue(double value) {
        CoinAmount units = new CoinAmount();
        // Same truncating decimal division as fromAmount: 1.25 gives 12 units and an amount of 12
        // times SCALE.
        units.units = BigDecimal.valueOf(value)
                .divide(BigDecimal.valueOf(SCALE), 0, RoundingMode.DOWN).intValue();
        units.amount = units.units * SCALE;
        return units;
    }
}
