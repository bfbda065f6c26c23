/*
 * Mirrors KeyValue's key, value and timestamp; from copies those three fields and maps null to
 * null.
 */
package ca.ralravio.android;

public class TimedKeyValue extends KeyValue {

    public TimedKeyValue(final String key, final String value, long timestamp) {
        super(key, value, timestamp);
    }

    public static TimedKeyValue from(KeyValue entry) {
        return entry == null ? null : new TimedKeyValue(entry.getKey(), entry.getValue(), entry.getTimestamp());
    }
}
