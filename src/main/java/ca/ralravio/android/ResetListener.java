/*
 * A callback with a single onReset method for reacting to a reset.
 */
package ca.ralravio.android;

public interface ResetListener {
    public void onReset();
}
