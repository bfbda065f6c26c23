/*
 * Serializable wrapper for one mutable String, set by the constructor even when the argument is
 * null.
 */
package ca.ralravio.android;

import java.io.Serializable;

public class StringHolder implements Serializable {
    public String value = "";

    public StringHolder(String str)
    {
        this.value = str;
    }
}
