package ca.ralravio.android;

/**
 * The type HeaderParam holds: HeaderParam uses none of its members, and no more of it is in the
 * tree.
 */
public interface JwsHeader {
}
