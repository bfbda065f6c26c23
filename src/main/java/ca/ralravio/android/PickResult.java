/*
 * Holds either a file or an error and checks neither. getUri and getPath need the file, so they
 * are usable only on results whose getError returns null.
 */
package ca.ralravio.android;

import android.net.Uri;

import java.io.File;

/**
 * What PhotoPicker hands back: the picked photo's file (already scaled to the options' max size),
 * or the error that kept it from being picked.
 */
public class PickResult {
    private final File file;
    private final Throwable error;

    PickResult(File file, Throwable error) {
        this.file = file;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public String getPath() {
        return file.getPath();
    }
}
