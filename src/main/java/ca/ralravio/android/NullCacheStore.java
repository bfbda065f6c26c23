/*
 * A CacheStore that keeps nothing: writes are ignored, and get and getAll always return null, so
 * callers must cope with null.
 */
package ca.ralravio.android;

import java.util.Map;

public class NullCacheStore implements CacheStore {
    @Override
    public Map<String, String> getAll() {
        return null;
    }

    @Override
    public void put(String key, String value) {

    }

    @Override
    public void putAll(Map<String, String> map) {

    }

    @Override
    public void remove(String key) {

    }

    @Override
    public void clear() {

    }

    @Override
    public String get(String key) {
        return null;
    }
}
