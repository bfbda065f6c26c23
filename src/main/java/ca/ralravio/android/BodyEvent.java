/*
 * Holds the trimmed-on-read text found at one parser position, passing null for its other three
 * constructor arguments.
 */
package ca.ralravio.android;

import org.xml.sax.Locator;

public class BodyEvent extends XmlElement {

    private String text;

    BodyEvent(String txt, Locator locator) {
        super(null, null, null, locator);
        text = txt;
    }

    public void append(String str) {
        text = text + str;
    }

    public String getText() {
        // Stored text keeps surrounding whitespace; trimming happens only here, and null stays
        // null.
        return text != null ? text.trim() : text;
    }

    @Override
    public String toString() {
        return "BodyEvent(" + getText() + ")" + locator.getLineNumber() + "," + locator.getColumnNumber();
    }

}
