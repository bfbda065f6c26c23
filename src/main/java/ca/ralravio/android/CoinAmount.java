/*
 * Converts between whole points and yuan at a fixed rate through two static factories.
 */
package ca.ralravio.android;

/**
 * A count of points or coins with its value in yuan.
 */
public class CoinAmount {
    /** Yuan one point is worth */
    public static final double RATIO = 0.1;

    public int units = 0;
    public double amount = 0;

    public static CoinAmount byPoints(int points) {
        CoinAmount conversion = new CoinAmount();
        conversion.units = points;
        // Double arithmetic can leave a tail: 3 points give 0.30000000000000004, so format amount
        // before showing it.
        conversion.amount = points * RATIO;
        return conversion;
    }

    /**
     * The most whole points the amount covers, e.g. 0.37 gives 3 points worth 0.3; the small
     * margin keeps 0.3 / 0.1 = 2.9999... at 3.
     */
    public static CoinAmount byAmount(double amount) {
        // Negative amounts round toward minus infinity, e.g. -0.05 gives -1 point.
        return byPoints((int) Math.floor(amount / RATIO + 1e-9));
    }
}
