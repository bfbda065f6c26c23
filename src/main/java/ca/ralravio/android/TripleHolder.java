/*
 * Immutable holder for three Component references.
 */
package ca.ralravio.android;

public final class TripleHolder {

    private final Component first;

    private final Component second;

    private final Component third;

    /**
     * Copies elements 0 to 2; a shorter array throws ArrayIndexOutOfBoundsException, and any
     * further elements are ignored.
     */
    public TripleHolder(Component[] components) {
        this.first = components[0];
        this.second = components[1];
        this.third = components[2];
    }

    public Component getFirst() {
        return first;
    }

    public Component getSecond() {
        return second;
    }

    public Component getThird() {
        return third;
    }
}
