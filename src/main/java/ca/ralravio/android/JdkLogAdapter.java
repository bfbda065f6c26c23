/*
 * Sends messages to a java.util.logging Logger, dropping each one whose severity falls below the
 * inherited level threshold; install wraps a Logger and passes the adapter to setInstance.
 */
package ca.ralravio.android;

import java.io.PrintStream;
import java.io.Writer;
import java.util.logging.Logger;

public class JdkLogAdapter extends Logger4 {
	private Logger logger;
	
	private JdkLogAdapter(Logger logger) {
		this.logger = logger;
	}
	
	public static void install(Logger logger) {
		setInstance(new JdkLogAdapter(logger));
	}
	
	public static void installDefault() {
		// The default Logger is looked up by Logger4's class name, so repeated calls reuse the
		// same JDK logger.
		install(Logger.getLogger(Logger4.class.getName()));
	}

	// Levels: 1 = info, 2 = warning, 3 = error; a message is logged when level does not exceed its own
	@Override
	protected void logError(String data) {
		// With level 2, errors and warnings are logged and info is dropped.
		if (level <= 3) {
			logger.severe(data);
		}
	}

	@Override
	protected void logInfo(String date) {
		if (level <= 1) {
			logger.info(date);
		}
	}

	@Override
	protected void applyStream(PrintStream stream) {
		// Redirecting output is unsupported here; the stream is ignored and only a warning is
		// logged.
		logger.warning("doSetOutput(PrintStream) called on " + getClass() + " instance, ignoring.");
	}

	@Override
	protected void logWarning(String data) {
		if (level <= 2) {
			logger.warning(data);
		}
	}

	@Override
	protected void applyWriter(Writer writer) {
		logger.warning("doSetOutput(Writer) called on " + getClass() + " instance, ignoring.");
	}

}
