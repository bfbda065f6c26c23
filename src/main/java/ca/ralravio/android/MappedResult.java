package ca.ralravio.android;

/**
 * The type Mapper returns: Mapper uses none of its members, and no more of it is in the tree.
 */
public interface MappedResult {
}
