package ca.ralravio.android;

/**
 * The type LabeledItem and StreamSink extend: neither uses any of its members, and no more of it
 * is in the tree.
 */
public interface Writable {
}
