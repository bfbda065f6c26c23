/*
 * Mutable holder that pairs a typed value with position, offset, text and a code; index and offset
 * are -1 until set.
 */
package ca.ralravio.android;

public class Payload<T> {
    public int index = -1;
    public int offset = -1;
    public T value;
    public String title, description;
    public int code;

    public Payload() {
    }

    public Payload(int index) {
        this.index = index;
    }

    public Payload(int index, T value) {
        this.index = index;
        this.value = value;
    }
}
