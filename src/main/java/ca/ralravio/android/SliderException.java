/*
 * Slider-specific exception extending LibraryException; each constructor that takes arguments
 * passes them to the matching superclass constructor.
 */
package ca.ralravio.android;

public class SliderException extends LibraryException {
    public SliderException() {
    }

    public SliderException(String message) {
        super(message);
    }

    public SliderException(String message, Throwable cause) {
        super(message, cause);
    }

    public SliderException(Throwable cause) {
        super(cause);
    }
}
