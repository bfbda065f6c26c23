/*
 * Routes get and put to Analytics.INSTANCE's common or app JSON methods, chosen once by the common
 * flag. INSTANCE uses the common folder; any store that uses the role's folder can come only from
 * the package-private constructor.
 */
package ca.ralravio.android;

/**
 * Keeps objects as JSON files under a key, in the common folder or in the current role's folder
 * (Analytics.store). A key never saved gives a new default object, so callers can use the result
 * at once.
 */
public class ObjectStore {
    public static final ObjectStore INSTANCE = new ObjectStore(true);

    private final boolean common;

    ObjectStore(boolean common) {
        this.common = common;
    }

    public <T> T get(String key, Class<T> type) {
        return common ? Analytics.INSTANCE.readCommonJson(key, type) : Analytics.INSTANCE.readAppJson(key, type);
    }

    public <T> void put(String key, T value) {
        if (common) {
            Analytics.INSTANCE.writeCommonJson(key, value);
        } else {
            Analytics.INSTANCE.writeAppJson(key, value);
        }
    }
}
