package ca.ralravio.android;

import org.w3c.dom.Element;

/**
 * Looks up elements by name.
 */
public interface Resolver {

    /**
     * Returns the {@link Element} corresponding to the given target name.
     *
     * @param target the target name.
     * @return the element with the given name.
     */
    Element find(String target);
}
