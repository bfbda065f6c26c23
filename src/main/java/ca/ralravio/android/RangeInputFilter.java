/*
 * Android calls filter before applying each edit. filter builds the text the edit would produce,
 * returns null to accept it, and returns an empty string to drop the inserted text.
 */
package ca.ralravio.android;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field within min and max, both inclusive: an edit whose result is not a whole
 * number in range, or the start of one, is refused. Clearing the field is allowed.
 */
public class RangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public RangeInputFilter(String min, String max) {
        // A bound that is not a whole number throws NumberFormatException here.
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Assembles the would-be text: dest "12" with "3" typed at the end gives "123".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
            // Accepts a value below min when adding digits could still reach the range: with min
            // 10 and max 50, "3" passes because 30 to 39 lies in range.
            if (!result.startsWith("-") && canGrowIntoRange(value)) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }

    private boolean canGrowIntoRange(int value) {
        if (value < 0) {
            return false;
        }
        long low = value;
        long high = value;
        // low and high bound the values that appending digits can reach; the loop stops once even
        // the smallest of them exceeds max.
        while (low <= max) {
            if (high >= min) {
                return true;
            }
            low = low * 10;
            high = high * 10 + 9;
        }
        return false;
    }
}
