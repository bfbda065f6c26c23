/*
 * Final class whose private constructor blocks creating instances from outside.
 */
package ca.ralravio.android;

public final class StaticHelpers {

    /**
     * No-args constructor.
     */
    private StaticHelpers() {
    }

}
