/*
 * Carries a message and an underlying cause, handing both unchanged to the LibraryException
 * constructor.
 */
package ca.ralravio.android;

public class ConversionException extends LibraryException
{
    public ConversionException( String paramString,  Throwable paramThrowable)
    {
        super(paramString, paramThrowable);
    }
}
