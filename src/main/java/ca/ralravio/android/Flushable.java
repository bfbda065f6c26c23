package ca.ralravio.android;

/**
 * The type StreamSink extends (AppContext, left out, implements it too): neither uses any of its
 * members, and no more of it is in the tree.
 */
public interface Flushable {
}
