/*
 * Supplies the containers a parser fills while it builds a value tree. Objects become
 * LinkedHashMaps, which keep fields in the order they are read, and arrays become JsonArrays.
 * Nested objects and arrays under any field name are built by this same shared Adapters.OBJECT
 * adapter.
 */
package ca.ralravio.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectAdapter extends ValueBuilder<JsonNode> {

    protected ObjectAdapter(ParserSettings builder) {
        super(builder);
    }

    @Override
    public Object newObject() {
        return new LinkedHashMap<>();
    }

    /**
     * parentArray must come from newArray, and any other type throws ClassCastException.
     */
    @Override
    public void addElement(Object parentArray, Object elem) {
        ((JsonArray) parentArray).add(elem);
    }

    @Override
    public Object newArray() {
        return new JsonArray();
    }

    /**
     * object must be a Map from newObject, and a repeated name overwrites the earlier value.
     */
    @Override
    public void putField(Object object, String name, Object value) {
        ((Map) object).put(name, value);
    }

    @Override
    public ValueBuilder<JsonNode> adapterForObjects(String name) {
        return Adapters.OBJECT;
    }

    @Override
    public ValueBuilder<JsonNode> adapterForArrays(String name) {
        return Adapters.OBJECT;
    }
}
