/*
 * Stand-in for EasyImage's ChooserType (the easyphotopicker library is not on Maven Central): which
 * picker EasyImage's chooser offers next to the camera.
 */
package pl.aprilapps.easyphotopicker;

public enum ChooserType {
    /** The camera plus the system's document picker (ACTION_GET_CONTENT, openable images). */
    CAMERA_AND_DOCUMENTS,
    /** The camera plus the gallery (ACTION_PICK on the media store's images). */
    CAMERA_AND_GALLERY
}
