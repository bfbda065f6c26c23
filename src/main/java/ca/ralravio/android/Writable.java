package ca.ralravio.android;

/**
 * The type LabeledItem extends (StreamSink, left out, extends it too): LabeledItem uses none of
 * its members, and no more of it is in the tree.
 */
public interface Writable {
}
