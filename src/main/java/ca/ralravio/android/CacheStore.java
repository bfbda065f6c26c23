/*
 * A string-to-string key store; each implementation decides how values persist and what get
 * returns for a missing key.
 */
package ca.ralravio.android;

import java.util.Map;

/**
 * A store of string values under string keys.
 */
public interface CacheStore {
    Map<String, String> getAll();

    void put(String key, String value);

    void putAll(Map<String, String> map);

    void remove(String key);

    void clear();

    String get(String key);
}
