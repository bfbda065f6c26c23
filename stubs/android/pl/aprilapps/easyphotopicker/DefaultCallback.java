/*
 * Stand-in for EasyImage's DefaultCallback (the easyphotopicker library is not on Maven Central):
 * the callbacks with errors and cancellations ignored unless overridden.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements O0OO0OO00OO00O00000O00OO00000O00O0O00 {

    @Override
    public void onImagePickerError(Throwable error, MediaSource source) {
    }

    @Override
    public void onCanceled(MediaSource source) {
    }
}
