/*
 * Holds a fixed array of four integer resource identifiers in the nested Attrs class.
 */
package ca.ralravio.android;

public final class ResourceIds {
	public static final class Attrs {
        public static final int[] ids = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, };
    }

}
