/*
 * Immutable pair of ints with value equality, where equals compares both fields and hashCode XORs
 * them, so equal pairs always hash alike.
 */
package ca.ralravio.android;

/**
 * 不可变的整数对.
 */

public class IntPair {
    private final int first;
    private final int second;

    /**
     * 构造对象.
     *
     * @param first  第一个
     * @param second 第二个
     */
    public IntPair(final int first, final int second) {

        this.first = first;

        this.second = second;
    }

    public final int getSecond() {
        return second;
    }

    public final int getFirst() {
        return first;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof IntPair)) {
            return false;
        }

        final IntPair that = (IntPair) o;

        return this.first == that.first && this.second == that.second;
    }

    @Override
    public final int hashCode() {
        // XOR ignores order, so (2,5) and (5,2) both hash to 7, and any (n,n) hashes to 0; unequal
        // swapped pairs therefore share buckets.
        return first ^ second;
    }

    @Override
    public final String toString() {
        // Formats as first(second); for example (4,9) prints "4(9)".
        return first + "(" + second + ")";
    }
}
