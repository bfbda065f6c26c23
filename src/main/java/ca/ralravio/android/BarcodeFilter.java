package ca.ralravio.android;

/**
 * Decides whether a row is accepted.
 */
public interface BarcodeFilter {
    /**
     * @param row The row to check
     * @return true if the row is accepted.
     */
    boolean accept(final BitRow row);
}
