/*
 * Reports registration failures as an IOException, so existing I/O error handling also catches
 * them.
 */
package ca.ralravio.android;

import java.io.IOException;

/**
 * {@link IOException} with an optional message and cause.
 */
public final class RegistrationException extends IOException {
	private static final long serialVersionUID = 1L;

	public RegistrationException(String detailMessage) {
		super(detailMessage);
	}
	
	public RegistrationException(String detailMessage, Throwable cause) {
		// The cause is attached afterwards through initCause.
		super(detailMessage);
		initCause(cause);
	}
	
	public RegistrationException(Throwable cause) {
		super();
		initCause(cause);
	}
}
