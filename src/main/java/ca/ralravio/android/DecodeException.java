package ca.ralravio.android;

/**
 * A {@link CodedException} raised with error code 2.
 */
public class DecodeException extends CodedException {

    /**
     * Create an exception with a message and a detail object.
     *
     * @param message The exception message.
     * @param detail An object passed along with the message.
     */
    public DecodeException(String message, Object detail) {
        // Code 2 is fixed here, so every decode failure reports the same code whatever its message
        // or detail.
        super(2, message, detail);
    }

    /**
     * Create an exception with a message, a detail object and a cause.
     *
     * @param message The exception message.
     * @param detail An object passed along with the message.
     * @param cause Exception causing this exception.
     */
    public DecodeException(String message, Object detail, Throwable cause) {
        // Same code as the two-argument form, with the cause kept for chaining.
        super(2, message, detail, cause);
    }
}
