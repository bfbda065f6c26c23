/*
 * Mutable holder pairing a string key with a string value; the public fields can also be read or
 * written directly.
 */
package ca.ralravio.android;

public class NameValuePair {
    public String key;
    public String value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
