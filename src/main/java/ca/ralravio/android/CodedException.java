/*
 * A checked exception carrying an int code and an object of any type as detail; both are final and
 * set once.
 */
package ca.ralravio.android;

/**
 * An exception that carries an error code and a detail object beside its message.
 */
public class CodedException extends Exception {
    public final int code;
    public final Object detail;

    public CodedException(int code, String message, Object detail) {
        // The three-argument form passes a null cause.
        this(code, message, detail, null);
    }

    public CodedException(int code, String message, Object detail, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.detail = detail;
    }
}
