/*
 * Declares the offline store type, adding nothing to BaseStore.
 */
package ca.ralravio.android;

public interface OfflineStore extends BaseStore {
}
