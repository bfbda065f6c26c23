/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package ca.ralravio.android;

public final class Placeholder {}
