/*
 * Stand-in for EasyImage's MediaSource (the easyphotopicker library is not on Maven Central): where
 * a picked file came from, as EasyImage reports it to its callbacks.
 */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    /** The chooser was closed before anything was picked. */
    CHOOSER,
    DOCUMENTS,
    GALLERY,
    CAMERA_IMAGE
}
