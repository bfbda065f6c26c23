package ca.ralravio.android;

/**
 * The type OfflineStore extends: OfflineStore uses none of its members, and no more of it is in
 * the tree.
 */
public interface BaseStore {
}
