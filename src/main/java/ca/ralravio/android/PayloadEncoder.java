/*
 * Writes one measurement record into the given writer: a header call with 6, then five indexed
 * values in non-ascending index order, then an unindexed boolean, returning finish's result.
 */
package ca.ralravio.android;

public final class PayloadEncoder extends BaseEncoder {
    public static int encode(final PayloadWriter buffer, final boolean lastWildPolicy, final long measurementId, final short code,
            final int latency, final short state, final short level) {
        buffer.writeHeader(6);
        buffer.writeLong(1, measurementId);
        buffer.writeInt(3, latency);
        buffer.writeShort(5, level);
        buffer.writeShort(4, state);
        buffer.writeShort(2, code);
        buffer.writeBoolean(lastWildPolicy);
        return buffer.finish();
    }
}
