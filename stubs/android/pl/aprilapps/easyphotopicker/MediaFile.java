/*
 * Stand-in for EasyImage's MediaFile (the easyphotopicker library is not on Maven Central): a
 * picked image, as a file in the app's cache directory.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {

    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    /** The picked image's file. */
    public File OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0() {
        return file;
    }
}
