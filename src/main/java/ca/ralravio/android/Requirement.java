package ca.ralravio.android;

/**
 * Level of requirement: required, recommended or optional.
 */
public enum Requirement {
    /**
     * Listed from the strongest level to the weakest.
     */
    REQUIRED,
    RECOMMENDED,
    OPTIONAL,
}
