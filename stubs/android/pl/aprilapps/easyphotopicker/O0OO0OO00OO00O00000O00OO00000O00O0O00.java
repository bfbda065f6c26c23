/*
 * Stand-in for EasyImage's callbacks interface (the easyphotopicker library is not on Maven
 * Central; its member names here are the obfuscated ones the app uses). EasyImage's
 * handleActivityResult calls exactly one of these per result of its own request.
 */
package pl.aprilapps.easyphotopicker;

public interface O0OO0OO00OO00O00000O00OO00000O00O0O00 {

    void onImagePickerError(Throwable error, MediaSource source);

    void onMediaFilesPicked(MediaFile[] files, MediaSource source);

    void onCanceled(MediaSource source);
}
