package ca.ralravio.android;

import java.util.UUID;

/**
 * Converts the timestamp of a time-based UUID to milliseconds since the Unix epoch
 */
public class DistanceFormatter {
    // 100-nanosecond intervals between 1582-10-15 and 1970-01-01
    final static long UUID_EPOCH_OFFSET = 122192928000000000L;

    public static long uuidStringToMillis(String uuid) {
        // Malformed text throws IllegalArgumentException.
        return uuidToMillis(UUID.fromString(uuid));
    }

    public static long uuidToMillis(UUID uuid) {
        // timestamp() throws UnsupportedOperationException for non time-based UUIDs; dividing by
        // 10000 turns 100-nanosecond units into milliseconds.
        return (uuid.timestamp() - UUID_EPOCH_OFFSET) / 10000;
    }
}
