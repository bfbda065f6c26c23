package ca.ralravio.android;

import java.util.Set;

/**
 * Splits parameter names into a required set and an optional set.
 */
public interface ParameterNames {
    /**
     * Returns the required parameter names.
     */
    Set<String> getRequiredNames();

    /**
     * Returns the optional parameter names.
     */
    Set<String> getOptionalNames();
}
