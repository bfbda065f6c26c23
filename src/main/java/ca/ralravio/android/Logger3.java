/*
 * A thin wrapper mapping named levels onto android.util.Log priorities for one tag.
 */
package ca.ralravio.android;

import android.util.Log;

/**
 * The app's logger: writes each message to android.util.Log under the simple name of the class
 * that asked for it.
 */
public class Logger3 {
    private final String tag;

    /**
     * Package-private, so instances come from LoggerFactory.getLogger, as BaseApplication obtains
     * one.
     */
    Logger3(String tag) {
        this.tag = tag;
    }

    public void trace(String message) {
        // trace maps to the verbose priority.
        Log.v(tag, message);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warning(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public void severe(String message) {
        // Log.wtf reports a condition that should never happen; depending on system settings it
        // can end the process.
        Log.wtf(tag, message);
    }
}
