/*
 * PhotoPicker calls it on the main thread once per finished pick, then closes.
 */
package ca.ralravio.android;

/**
 * Told by PhotoPicker of each picked photo (or of the error that stopped it); the activity the
 * picker was started from gets it when it implements this.
 */
public interface PhotoPickListener {
    void onPhotoPicked(PickResult result);
}
