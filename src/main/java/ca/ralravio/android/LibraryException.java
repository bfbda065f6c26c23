/*
 * A checked exception with the four usual Exception constructors, each passing its message and
 * cause straight to the superclass.
 */
package ca.ralravio.android;

public class LibraryException extends Exception {

	public LibraryException() {
		super();
	}
	
	public LibraryException(String msg) {
		super(msg);
	}
	
	public LibraryException(String msg, Throwable p) {
		super(msg, p);
	}

	public LibraryException(Throwable p) {
		super(p);
	}
}
