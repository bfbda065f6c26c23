/*
 * Translates a marker number into a drawable resource id through two parallel lookups: one returns
 * the plain numbered marker, the other the numbered t_marker variant. Both treat only 1 through 29
 * as numbered markers and send every other int, including zero, negatives and 30 or more, to the
 * same click marker. The methods are static and keep no state, so they can be called in any order.
 */
package ca.ralravio.android;

/**
 * Quick static services that translate ints to resources.
 */
public class MarkerLookup {

    /**
     * Turns a marker number into the matching numbered marker drawable.
     *
     * @param markerNumber the number of the marker (1-29); any other number gives the click marker.
     * @return the drawable resource id.
     */
    public static int getMarker(int markerNumber) {
        // Each case returns directly, so there is no fall-through, and the number maps one-to-one
        // onto the suffix of the constant; for example 7 gives marker_7 and 29 gives marker_29.
        switch( markerNumber ) {
            case 1:
                return R.drawable.marker_1;
            case 2:
                return R.drawable.marker_2;
            case 3:
                return R.drawable.marker_3;
            case 4:
                return R.drawable.marker_4;
            case 5:
                return R.drawable.marker_5;
            case 6:
                return R.drawable.marker_6;
            case 7:
                return R.drawable.marker_7;
            case 8:
                return R.drawable.marker_8;
            case 9:
                return R.drawable.marker_9;
            case 10:
                return R.drawable.marker_10;
            case 11:
                return R.drawable.marker_11;
            case 12:
                return R.drawable.marker_12;
            case 13:
                return R.drawable.marker_13;
            case 14:
                return R.drawable.marker_14;
            case 15:
                return R.drawable.marker_15;
            case 16:
                return R.drawable.marker_16;
            case 17:
                return R.drawable.marker_17;
            case 18:
                return R.drawable.marker_18;
            case 19:
                return R.drawable.marker_19;
            case 20:
                return R.drawable.marker_20;
            case 21:
                return R.drawable.marker_21;
            case 22:
                return R.drawable.marker_22;
            case 23:
                return R.drawable.marker_23;
            case 24:
                return R.drawable.marker_24;
            case 25:
                return R.drawable.marker_25;
            case 26:
                return R.drawable.marker_26;
            case 27:
                return R.drawable.marker_27;
            case 28:
                return R.drawable.marker_28;
            case 29:
                return R.drawable.marker_29;
            // Any number outside 1 to 29 lands here; for example 0, -3 and 30 all give
            // marker_click. A new numbered marker needs its own case above, or it will fall back
            // to this too.
            default:
                return R.drawable.marker_click;
        }
    }

    /**
     * Turns a marker number into the matching numbered t_marker drawable.
     *
     * @param markerNumber the number of the marker (1-29); any other number gives the click marker.
     * @return the drawable resource id.
     */
    public static int getTextMarker(int markerNumber) {
        // Same range and structure as getMarker, but the numbered cases return t_marker constants;
        // for example 12 gives t_marker_12.
        switch( markerNumber ) {
            case 1:
                return R.drawable.t_marker_1;
            case 2:
                return R.drawable.t_marker_2;
            case 3:
                return R.drawable.t_marker_3;
            case 4:
                return R.drawable.t_marker_4;
            case 5:
                return R.drawable.t_marker_5;
            case 6:
                return R.drawable.t_marker_6;
            case 7:
                return R.drawable.t_marker_7;
            case 8:
                return R.drawable.t_marker_8;
            case 9:
                return R.drawable.t_marker_9;
            case 10:
                return R.drawable.t_marker_10;
            case 11:
                return R.drawable.t_marker_11;
            case 12:
                return R.drawable.t_marker_12;
            case 13:
                return R.drawable.t_marker_13;
            case 14:
                return R.drawable.t_marker_14;
            case 15:
                return R.drawable.t_marker_15;
            case 16:
                return R.drawable.t_marker_16;
            case 17:
                return R.drawable.t_marker_17;
            case 18:
                return R.drawable.t_marker_18;
            case 19:
                return R.drawable.t_marker_19;
            case 20:
                return R.drawable.t_marker_20;
            case 21:
                return R.drawable.t_marker_21;
            case 22:
                return R.drawable.t_marker_22;
            case 23:
                return R.drawable.t_marker_23;
            case 24:
                return R.drawable.t_marker_24;
            case 25:
                return R.drawable.t_marker_25;
            case 26:
                return R.drawable.t_marker_26;
            case 27:
                return R.drawable.t_marker_27;
            case 28:
                return R.drawable.t_marker_28;
            case 29:
                // Keep this table in step with getMarker: a number added to one switch but not the
                // other maps to a numbered marker in one method and to the click marker in the
                // other.
                return R.drawable.t_marker_29;
            // The fallback is the plain marker_click rather than a t_marker constant, so for an
            // out-of-range number getMarker and getTextMarker return the same id; for example both
            // return marker_click for 30.
            default:
                return R.drawable.marker_click;
        }
    }

}
