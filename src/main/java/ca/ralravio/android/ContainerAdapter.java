/*
 * Builds JSON values during parsing. Objects are created as JsonUtils and filled by key through
 * setValue, and arrays are created as JsonArray and filled through addValue.
 */
package ca.ralravio.android;

public class ContainerAdapter<T> extends ValueBuilder<T> {

    protected ContainerAdapter(ParserSettings conf) {
        super(conf);
    }

    @Override
    public Object createObject() {
        return new JsonUtils();
    }

    /**
     * self must be the JsonArray from createArray, or the cast throws ClassCastException.
     */
    @Override
    public void addValue(Object self, Object child) {
        ((JsonArray)self).add(child);
    }

    @Override
    public Object createArray() {
        return new JsonArray();
    }

    @Override
    public void setValue(Object self, String key, Object child) {
        ((JsonUtils)self).put(key, child);
    }

    /**
     * Each nested object or array is handed to the shared NodeBuilder.INSTANCE instead of to this
     * builder.
     */
    @Override
    public ValueBuilder<JsonNode> startObject(String key) {
        return NodeBuilder.INSTANCE;
    }

    @Override
    public ValueBuilder<JsonNode> startArray(String key) {
        return NodeBuilder.INSTANCE;
    }
}
