/*
 * Ids are counter values as strings, 1, 2, 3 and so on, restarting at 1 with each new process.
 */
package ca.ralravio.android;

/**
 * Hands out ids that no other call in the running app gets.
 */
public final class IdGenerator {
    private static int lastId = 0;

    /**
     * synchronized, so two threads never read the same number.
     */
    public static synchronized String generate() {
        return String.valueOf(++lastId);
    }
}
