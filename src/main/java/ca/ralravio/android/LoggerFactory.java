/*
 * Each call builds a new Logger3 named with the class's simple name.
 */
package ca.ralravio.android;

/**
 * Hands out the app's loggers, one per class.
 */
public class LoggerFactory {
    public static Logger3 getLogger(Class<?> type) {
        return new Logger3(type.getSimpleName());
    }
}
