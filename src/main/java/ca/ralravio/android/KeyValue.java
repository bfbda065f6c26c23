/*
 * An immutable triple: every field is final, set only in the constructor and read through getters.
 */
package ca.ralravio.android;

/**
 * A key and its value, with the time they were taken.
 */
public class KeyValue {
    private final String key;
    private final String value;
    private final long timestamp;

    public KeyValue(String key, String value, long timestamp) {
        this.key = key;
        this.value = value;
        // The timestamp is whatever the caller passes; nothing here fixes its unit.
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
