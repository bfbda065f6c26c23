package ca.ralravio.android;

/**
 * The type MatrixProvider returns: MatrixProvider uses none of its members, and no more of it is
 * in the tree.
 */
public interface TransformMatrix {
}
