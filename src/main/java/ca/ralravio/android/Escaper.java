/*
 * Callback for a character escaper; it appends to out instead of returning a string.
 */
package ca.ralravio.android;

/**
 * Writes an escaped form of one character of the input to the output.
 */
public interface Escaper {
    void escape(String input, StringBuffer out, char c, int len);
}
