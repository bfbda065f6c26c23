/*
 * An immutable width and height pair. Negative values throw on construction, equality compares
 * both fields, and toString gives forms like 640x480.
 */
package ca.ralravio.android;

public final class Size {
    private final int width, height;
    public Size(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }
    public int getHeight() {
        return height;
    }
    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Size &&
            this.width == ((Size) that).width &&
            this.height == ((Size) that).height;
    }
    @Override
    public int hashCode() {
        // For example, 640x480 hashes to 640*32713+480 = 20936800; large widths wrap around int.
        return width * 32713 + height;
    }
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
