/*
 * Exposes a string key paired with a MapConfig2 configuration object.
 */
package ca.ralravio.android;

public interface ConfigProvider {
    String getKey();
    MapConfig2 getConfig();
}
