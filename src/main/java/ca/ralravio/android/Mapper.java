/*
 * Single-method contract that turns an input of type T into a MappedResult.
 */
package ca.ralravio.android;

public interface Mapper<T> {
    MappedResult apply(T input);
}
