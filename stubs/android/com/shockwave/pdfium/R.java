/*
 * Stand-in for the R class of pdfium-android (com.shockwave.pdfium; the library is native code
 * built for Android, so it is not in the build). The app looks up its own layouts' title views with
 * R.id.title from here, so R.id.title is read at run time from the app's R
 * (ca.ralravio.android.ark.R.id.title), falling back to android.R.id.title when the app's R has no
 * such id.
 */
package com.shockwave.pdfium;

public final class R {

    private R() {
    }

    public static final class id {

        public static int title;

        static {
            int value;
            try {
                value = Class.forName("ca.ralravio.android.ark.R$id").getField("title").getInt(null);
            } catch (Exception e) {
                value = android.R.id.title;
            }
            title = value;
        }

        private id() {
        }
    }
}
