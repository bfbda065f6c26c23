/*
 * Has no members, and its private constructor stops any instance from being created.
 */
package ca.ralravio.android;

public final class AppUtils {
    private AppUtils() {}
}
