package ca.ralravio.android;

/**
 * The type BarcodeFilter takes: BarcodeFilter uses none of its members, and no more of it is in
 * the tree.
 */
public interface BitRow {
}
