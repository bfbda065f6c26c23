package ca.ralravio.android;

/**
 * A character escaper that prefixes problematic characters with a backslash.
 */
public class BackslashEscaper implements Escaper {

    @Override
    public void escape(final String input, final StringBuffer out, final char c, final int len) {
        out.append("\\");
        out.append(c);
    }
}
