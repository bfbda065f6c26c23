/*
 * A plain holder; value is 0 and unit empty until something sets them.
 */
package ca.ralravio.android;

/**
 * Coins rewarded per unit of fuel, and the unit: per litre or per yuan.
 */
public class DiscountResult {
    public double value = 0;
    public String unit = "";
}
