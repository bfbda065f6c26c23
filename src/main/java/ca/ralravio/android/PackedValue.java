/*
 * Packs several small fields into one int and reads them back. The top byte holds a code, and the
 * lower three bytes hold values shifted in by each factory method. For example, ofThreeParts(1, 2,
 * 3) gives 0x01020300, so getTopByte returns 1, getByte16 returns 2, getByte8 returns 3 and
 * getLowByte returns 0. The fixed top bytes 0x10, 0x42, 0x17 and 0x16 are 16, 66, 23 and 22, the
 * same as CODE_16, CODE_66, CODE_23 and CODE_22.
 */
package ca.ralravio.android;

public class PackedValue {
    private int value;

    public PackedValue(int val) {
        value = val;
    }

    public static PackedValue ofType(int val) {
        // Masks val to 16 bits, so ofType(0x12345) keeps 0x2345 and gives 0x10234500.
        return new PackedValue(0x10000000 | (val & 0xFFFF) << 8);
    }

    public static PackedValue ofThreeParts(int val1, int val2, int val3) {
        // Parts are ORed in without masks, so each must fit in 0 to 255 or its bits spill into the
        // byte above.
        return new PackedValue((val1 << 24) | (val2 << 16) | (val3 << 8));
    }

    public static PackedValue ofTypeAlt(int val) {
        // val is not masked, so anything above 0xFFFF overwrites bits of the 0x42 top byte.
        return new PackedValue(0x42000000 | (val << 8));
    }

    public static PackedValue ofShifted(int val) {
        return new PackedValue(val << 24);
    }

    public static PackedValue ofPair(int val1, int val2) {
        return new PackedValue((val1 << 24) | (val2 << 16));
    }

    public static PackedValue ofCode23(int val) {
        return new PackedValue(0x17000000 | (val << 8));
    }

    public static PackedValue ofPairLow(int val1, int val2) {
        // val2 sits in the low bits and is read back by getLowByte only when it is at most 255.
        return new PackedValue((val1 << 24) | val2);
    }

    public static PackedValue ofCode22(int val) {
        return new PackedValue(0x16000000 | (val << 16));
    }

    public int getHigh16() {
        // The cast to short sign-extends, so a stored 0x8000 reads as -32768, while getMid16
        // returns 32768.
        return (short) ((value & 0xFFFF00) >> 8);
    }

    public int getMid16() {
        return (value & 0xFFFF00) >> 8;
    }

    public int getByte16() {
        return (value & 0xFF0000) >> 16;
    }

    public int getMid16Alt() {
        return (value & 0xFFFF00) >> 8;
    }

    public int getTopByte() {
        // The unsigned shift keeps the result in 0 to 255, so ofShifted(0x80) reads back as 128
        // and not as a negative number.
        return value >>> 24;
    }

    public int getByte8() {
        return (value & 0xFF00) >> 8;
    }

    public int getLowByte() {
        return value & 0xFF;
    }

    public int getByte16Alt() {
        return (value & 0xFF0000) >> 16;
    }

    public int getRaw() {
        return value;
    }

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_64 = 64;
    public static final int CODE_65 = 65;
    public static final int CODE_66 = 66;
    public static final int CODE_67 = 67;
    public static final int CODE_68 = 68;
    public static final int CODE_69 = 69;
    public static final int CODE_70 = 70;
    public static final int CODE_71 = 71;
    public static final int CODE_72 = 72;
    public static final int CODE_73 = 73;
    public static final int CODE_74 = 74;
    public static final int CODE_75 = 75;
}
