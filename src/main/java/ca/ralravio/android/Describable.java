/*
 * Declares one method returning a text description of its implementer.
 */
package ca.ralravio.android;

public interface Describable {

    String describe();
}
