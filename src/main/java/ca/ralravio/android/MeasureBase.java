package ca.ralravio.android;

/**
 * The type MeasureState extends: MeasureState uses none of its members, and no more of it is in
 * the tree.
 */
public interface MeasureBase {
}
