/*
 * Unchecked exception that wraps a cause after passing it through StackTraces.trim, with or
 * without its own message.
 */
package ca.ralravio.android;

public class WrappedException extends RuntimeException
{
    private static final long serialVersionUID = -6582182735562919670L;

    protected WrappedException()
    {
        // hide
    }

    public WrappedException(Throwable cause)
    {
        super(StackTraces.trim(cause));
    }

    public WrappedException(String message, Throwable cause)
    {
        super(message, StackTraces.trim(cause));
    }
}
