/*
 * An immutable value made only through Builder. Its setters chain, and its defaults are an album
 * option shown, an empty title and black. build copies the builder's current values, so one
 * builder can make several configs.
 */
package ca.ralravio.android;

/**
 * What the QR scanner screen shows: whether it offers picking a picture from the album, its title
 * and its theme colour.
 */
public class ScanConfig {
    public final boolean showAlbum;
    public final String title;
    public final String color;

    private ScanConfig(Builder builder) {
        showAlbum = builder.showAlbum;
        title = builder.title;
        color = builder.color;
    }

    public static class Builder {
        private boolean showAlbum = true;
        private String title = "";
        /**
         * A colour string in "#RRGGBB" form.
         */
        private String color = "#000000";

        public Builder setShowAlbum(boolean showAlbum) {
            this.showAlbum = showAlbum;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setColor(String color) {
            this.color = color;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
